package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class KSecure {

    public static Map<String, String> tempServicePointForIdentity = new HashMap<>();
    String DEBUG_STRING = getClass().getName();
    private String error = "";
    public String servicePoint = ServicePoint.getServicePoint();
    Context mContext;
    public static String strPendFilePath;

    public String fnRegisterUser(String in_strEmailID, Context context)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Registering new user");

        String strRegisterResult = "";
        error = "";

        Symm symCrypto = new Symm();
        try {
            String lang = java.util.Locale.getDefault().getLanguage()+ "-" + java.util.Locale.getDefault().getCountry();
            String strRegisterXML = "<gwp><parameters><identity_email>"+ TextUtils.htmlEncode(in_strEmailID) +"</identity_email><language>" + TextUtils.htmlEncode(lang) +"</language></parameters></gwp>";
            byte[] encXMLBytes = symCrypto.AESEncrypt(strRegisterXML.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            strRegisterXML = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);
            strRegisterXML = "<parameters>" + strRegisterXML + "</parameters>";

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            androidCommunication.mStrUrl = servicePoint;
            String strCmdResponse = androidCommunication.executeCommand("CLIENT", "REGISTER_ME", strRegisterXML);

            if (strCmdResponse.length() > 0) {
                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource inXMLSource1 = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", inXMLSource1, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//data", resultsRoot, XPathConstants.NODE);

                if (resultNode.getTextContent().equals("0")) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully registered new user");

                    strRegisterResult = context.getString(R.string.success);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);

                    strRegisterResult = errorMsgNode.getTextContent();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error- " + strRegisterResult);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            error = e.getMessage();
            strRegisterResult = "";
        }
        return strRegisterResult;
    }

    public String fnUploadGXKToLocalStorage(String strGssFilePath, String strIdentityEmail, Context activity, String TrackingCode, boolean fnSignature)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Uploading GSS file to local storage");

        Symm symCrypto = new Symm();
        String strResponseFile = "";
        try {
            File in_fileToUpload = new File(strGssFilePath);

            long lngFileSize = in_fileToUpload.length();
            long lngFileSizeProcessed = 0;

            boolean bIsError = false;
            String fileName = in_fileToUpload.getName();

            FileInputStream fis = null;
            fis = new FileInputStream(in_fileToUpload);
            byte[] buffer = new byte[512 * 1024];

            int cnt = 0;

            while ((cnt = fis.read(buffer, 0, buffer.length)) > 0)
            {
                lngFileSizeProcessed += cnt;

                ByteArrayOutputStream bosCompress = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(bosCompress);
                gos.write(buffer, 0, cnt);

                gos.close();

                String strMessage = Base64.encodeToString(bosCompress.toByteArray(), Base64.DEFAULT);

                String strXMLParam = "<parameters>";
                strXMLParam += "<fn>" + Base64.encodeToString(symCrypto.AESEncrypt(("/" + strIdentityEmail + "/" + fileName).getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER"), Base64.DEFAULT) + "</fn>";
                strXMLParam += "<ds>" + Base64.encodeToString(symCrypto.AESEncrypt((cnt + "").getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER"), Base64.DEFAULT) + "</ds>";
                strXMLParam += "<d>" + strMessage + "</d>";

                if (lngFileSizeProcessed == lngFileSize)
                {
                    strXMLParam += "<lp>True</lp>";
                }
                else
                {
                    strXMLParam += "<lp>False</lp>";
                }

                strXMLParam += "<m>" + Base64.encodeToString(symCrypto.AESEncrypt(((fnSignature ? 1 : 0) + "").getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER"), Base64.DEFAULT) + "</m>";
                strXMLParam += "<ref>" + TextUtils.htmlEncode(TrackingCode) + "</ref>";
                strXMLParam += "</parameters>";
                String returnString = "";

                AndroidCommunication androidCommunication = new AndroidCommunication(mContext);

                fnLoadEndPoints(strIdentityEmail);
                androidCommunication.mStrUrl = servicePoint;
                returnString = androidCommunication.executeCommand("GSS", "UPLOAD_GSS_FILE", strXMLParam);

                if (returnString == null) returnString = "";

                if (returnString.length() > 0) {
                    strResponseFile = fnGetResultGorUploadGSSFilesLocally(returnString);
                }
                if (strResponseFile == null) strResponseFile = "";
                if (strResponseFile.equals("success")) {
                    bIsError = false;
                } else {
                    bIsError = true;
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error in uploading GSS file to local storage. So we save it in our app");
                    break;
                }

            }
            if (bIsError) {
                try {
                    File dir = activity.getDir("Appliance", Context.MODE_PRIVATE);
                    File out_dir = new File(dir, strIdentityEmail);
                    out_dir.mkdir();

                    try {
                        InputStream in = null;
                        OutputStream out = null;
                        File out_file = new File(out_dir, in_fileToUpload.getName());
                        if (!in_fileToUpload.getAbsolutePath().equals(out_file.getAbsolutePath())) {
                            in = new FileInputStream(in_fileToUpload);
                            out = new FileOutputStream(out_file);
                            byte[] buffer1 = new byte[1024];
                            int read;
                            while ((read = in.read(buffer1)) > 0) {
                                out.write(buffer1, 0, read);
                            }
                            in.close();
                            in = null;

                            out.close();
                            out = null;
                            System.out.println("File is copied successful!");
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error while uploading file, file saved in local storage");
                            strPendFilePath = out_file.getAbsolutePath();
                            if (in_fileToUpload.getAbsolutePath().equals(strPendFilePath)) {
                                // dont delete
                            } else {
                                if (in_fileToUpload.exists()) {
                                    in_fileToUpload.delete();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                    }
                    File gss_Ref = new File(out_dir, "Gss_Ref.txt");
                    gss_Ref.createNewFile();
                    FileWriter fw = new FileWriter(gss_Ref.getPath());
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(TrackingCode);
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            strResponseFile = "";
        }
        return strResponseFile;
    }


    public String fnGetResultGorUploadGSSFilesLocally(String in_strCmdResponse) {
        error = "";

        try {
            XPath xPath = XPathFactory.newInstance().newXPath();

            InputSource inXMLSource = new InputSource(new StringReader(in_strCmdResponse));
            Node resultsRoot = (Node) xPath.evaluate("/", inXMLSource, XPathConstants.NODE);

            Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);

            Node resultData = (Node) xPath.evaluate("//data", resultsRoot, XPathConstants.NODE);

            String strResult = resultNode.getTextContent();
            String strData = resultData.getTextContent();

            if (strResult.contentEquals("true")) {
                return "success";
            } else {
                return strData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }

        return null;
    }

    public String fnSign(String in_strPrivateKeyXML, String in_strFilePath)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":  In fnSign.");
        try {

            XPath xPath = XPathFactory.newInstance().newXPath();

            InputSource inXMLSource = new InputSource(new StringReader(in_strPrivateKeyXML));
            InputSource inXMLSource1 = new InputSource(new StringReader(in_strPrivateKeyXML));

            Node n_node = (Node) xPath.evaluate("//Modulus", inXMLSource, XPathConstants.NODE);
            Node d_node = (Node) xPath.evaluate("//D", inXMLSource1, XPathConstants.NODE);

            String expString = d_node.getTextContent();
            final byte[] exponentBytes = Base64.decode(expString.trim(), Base64.DEFAULT);

            String modString = n_node.getTextContent();
            final byte[] modulus = Base64.decode(modString.trim(), Base64.DEFAULT);

            BigInteger modules = new BigInteger(1, modulus);
            BigInteger Exponent = new BigInteger(1, exponentBytes);

            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modules, Exponent);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            PrivateKey privvateKey = kf.generatePrivate(rsaPrivateKeySpec);

            File in_uploadFile = new File(in_strFilePath);

            Signature RsaSig = Signature.getInstance("SHA1withRSA");
            RsaSig.initSign(privvateKey);

            byte[] bytesOfMessage = readContentIntoByteArray(in_uploadFile);
            RsaSig.update(bytesOfMessage);
            byte[] sig_bytes = RsaSig.sign();

            String signatureKey = Base64.encodeToString(sig_bytes, Base64.DEFAULT);

            return signatureKey;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            return "";
        }
    }

    public boolean fnVerifySign(String in_strFilePath, String in_strSignKey, String in_strPublicKeyXML)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":  In fnVerify. Public key is- " + in_strPublicKeyXML + ". Signature is- " + in_strSignKey);
        try {

            XPath xPath = XPathFactory.newInstance().newXPath();

            InputSource inXMLSource = new InputSource(new StringReader(in_strPublicKeyXML));
            InputSource inXMLSource1 = new InputSource(new StringReader(in_strPublicKeyXML));

            Node n_node = (Node) xPath.evaluate("//Modulus", inXMLSource, XPathConstants.NODE);
            Node d_node = (Node) xPath.evaluate("//Exponent", inXMLSource1, XPathConstants.NODE);

            String modString = n_node.getTextContent();
            final byte[] modBytes = Base64.decode(modString.trim(), Base64.DEFAULT);

            String expString = d_node.getTextContent();
            final byte[] exponentBytes = Base64.decode(expString.trim(), Base64.DEFAULT);

            BigInteger modules = new BigInteger(1, modBytes);
            BigInteger Exponent = new BigInteger(1, exponentBytes);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modules, Exponent);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pubvateKey = kf.generatePublic(rsaPublicKeySpec);

            File in_uploadFile = new File(in_strFilePath);

            Signature RsaSig = Signature.getInstance("SHA1withRSA");
            RsaSig.initVerify(pubvateKey);

            byte[] bytesOfMessage = readContentIntoByteArray(in_uploadFile);
            RsaSig.update(bytesOfMessage);

            byte[] sig_bytes_out = Base64.decode(in_strSignKey, Base64.DEFAULT);

            return RsaSig.verify(sig_bytes_out);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            return false;
        }
    }

    private static byte[] readContentIntoByteArray(File file)
    {
        byte[] bufResp = new byte[(int)file.length()];

        try {
            FileInputStream fileInputStream = null;
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bufResp);
            fileInputStream.close();
            for (int i = 0; i < bufResp.length; i++) {
                System.out.print((char)bufResp[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bufResp;
    }

    public void fnSendTwoFactorInfo(String in_strServiceProvider, String in_strLoginID, String in_strSecretCode, String in_strDeviceID, String in_strDeviceName)
    {
        Symm symCrypto = new Symm();
        try {
            String strPairDeviceRequestXML = "<parameters><service>" + TextUtils.htmlEncode(in_strServiceProvider) + "</service>";
            strPairDeviceRequestXML += "<lid>" + TextUtils.htmlEncode(in_strLoginID) + "</lid>";
            strPairDeviceRequestXML += "<secret>" + TextUtils.htmlEncode(in_strSecretCode) + "</secret>";
            strPairDeviceRequestXML += "<devicename>" + TextUtils.htmlEncode(in_strDeviceName) + "</devicename>";
            strPairDeviceRequestXML += "<deviceid>" + TextUtils.htmlEncode(in_strDeviceID) + "</deviceid></parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strPairDeviceRequestXML.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            strPairDeviceRequestXML = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);

            androidCommunication.mStrUrl = getServicePoint(in_strLoginID);

            String strCmdResponse = androidCommunication.executeCommand("CLIENT", "PAIR_DEVICE", strPairDeviceRequestXML);

            if (strCmdResponse.length() > 0) {
                strCmdResponse.toLowerCase();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
        }
    }


    public int isDevicePaired(String in_strLoginID, String in_strDeviceID)
    {
        Symm symCrypto = new Symm();
        String strResultXML = "";
        int response = 0;
        try {
            String strIsDevicePaired = "<parameters><lid>" + TextUtils.htmlEncode(in_strLoginID) + "</lid>";
            strIsDevicePaired += "<deviceid>" + TextUtils.htmlEncode(in_strDeviceID) + "</deviceid></parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strIsDevicePaired.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            strIsDevicePaired = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            androidCommunication.mStrUrl = getServicePoint(in_strLoginID);
            String strCmdResponse = androidCommunication.executeCommand("ios_CLIENT", "IS_PAIRED", strIsDevicePaired);

            if (strCmdResponse.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource inXMLSource = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", inXMLSource, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);
                strResultXML = resultNode.getTextContent();

                if (strResultXML.toLowerCase().equals("true")) {

                    Node dataNode = (Node) xPath.evaluate("//data", resultsRoot, XPathConstants.NODE);
                    strResultXML = dataNode.getTextContent();
                    response = Integer.parseInt(strResultXML);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);
                    error = errorMsgNode.getTextContent();
                }
            } else {
                error = "Something went wrong, Please try again.";
                response = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
            response = 0;
        }
        return response;
    }

    public String fnADAuthentication(String in_strServiceProvider, String in_strLoginID) {
        String strResultXML = "";
        Symm symCrypto = new Symm();
        try {
            byte[] encXMLBytesU = symCrypto.AESEncrypt(in_strLoginID.getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");
            byte[] encXMLBytesP = symCrypto.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");

            String strEncXMLBytesU = Base64.encodeToString(encXMLBytesU, Base64.DEFAULT);
            String strEncXMLBytesP = Base64.encodeToString(encXMLBytesP, Base64.DEFAULT);

            String strADAuthenticate = "<parameters><l>" + strEncXMLBytesU + "</l>";
            strADAuthenticate += "<p>" + strEncXMLBytesP + "</p>";
            strADAuthenticate += "</parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strADAuthenticate.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            String strADAuthenticateDetails = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);
            strADAuthenticateDetails = "<parameters>" + strADAuthenticateDetails + "</parameters>";

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            androidCommunication.mStrUrl = getServicePoint(in_strServiceProvider);
            String strCmdResponse = androidCommunication.executeCommand("ios_AD", "AUTH", strADAuthenticateDetails);

            if (strCmdResponse.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource senvNodeInXMLSource = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", senvNodeInXMLSource, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);

                String strResult = resultNode.getTextContent();

                if (strResult.toLowerCase().equals("true")) {
                    Node resultNodeGP = (Node) xPath.evaluate("//data/addata/gp", resultsRoot, XPathConstants.NODE);
                    String resultNodeGPStr = resultNodeGP.getTextContent();

                    Node resultNodeEmail = (Node) xPath.evaluate("//data/addata/email", resultsRoot, XPathConstants.NODE);
                    String resultNodeEmailStr = resultNodeEmail.getTextContent();

                    byte[] decodeGP = Base64.decode(resultNodeGPStr, Base64.DEFAULT);

                    byte[] decodeEmail = Base64.decode(resultNodeEmailStr, Base64.DEFAULT);

                    decodeEmail = symCrypto.AESDecrypt(decodeEmail, "AES_KEY_PLACEHOLDER");

                    String finalEmail = new String(decodeEmail);
                    if (!finalEmail.equalsIgnoreCase(in_strServiceProvider)) {
                        error = "Make sure email id, username and password are correct.";
                        return "";
                    }

                    String key = resultNodeEmailStr + symCrypto.sha512(resultNodeEmailStr);
                    byte[] decGP = symCrypto.AESDecrypt(decodeGP, key);

                    strResultXML = new String(decGP);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);
                    error = errorMsgNode.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            error = e.getMessage();
            strResultXML = "";
        }
        return strResultXML;
    }

    public String fnOKTAAuthentication(String in_strServiceProvider, String in_strLoginID, String in_strPassword) {
        String strResultXML = "";
        Symm symCrypto = new Symm();
        try {
            byte[] encXMLBytesU = symCrypto.AESEncrypt(in_strLoginID.getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");
            byte[] encXMLBytesP = symCrypto.AESEncrypt(in_strPassword.getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");

            String strEncXMLBytesU = Base64.encodeToString(encXMLBytesU, Base64.DEFAULT);
            String strEncXMLBytesP = Base64.encodeToString(encXMLBytesP, Base64.DEFAULT);

            String strADAuthenticate = "<parameters><l>" + strEncXMLBytesU + "</l>";
            strADAuthenticate += "<p>" + strEncXMLBytesP + "</p>";
            strADAuthenticate += "</parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strADAuthenticate.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            String strADAuthenticateDetails = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);
            strADAuthenticateDetails = "<parameters>" + strADAuthenticateDetails + "</parameters>";

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            androidCommunication.mStrUrl = getServicePoint(in_strServiceProvider);
            String strCmdResponse = androidCommunication.executeCommand("ios_OKTA", "AUTH", strADAuthenticateDetails);

            if (strCmdResponse.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource senvNodeInXMLSource = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", senvNodeInXMLSource, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);

                String strResult = resultNode.getTextContent();

                if (strResult.toLowerCase().equals("true")) {
                    Node resultNodeGP = (Node) xPath.evaluate("//data/addata/gp", resultsRoot, XPathConstants.NODE);
                    String resultNodeGPStr = resultNodeGP.getTextContent();

                    Node resultNodeEmail = (Node) xPath.evaluate("//data/addata/email", resultsRoot, XPathConstants.NODE);
                    String resultNodeEmailStr = resultNodeEmail.getTextContent();

                    byte[] decodeEmail = Base64.decode(resultNodeEmailStr, Base64.DEFAULT);

                    decodeEmail = symCrypto.AESDecrypt(decodeEmail, "AES_KEY_PLACEHOLDER");

                    String finalEmail = new String(decodeEmail);
                    if (!finalEmail.equalsIgnoreCase(in_strServiceProvider)) {
                        error = "Make sure email id, username and password are correct.";
                        return "";
                    }

                    byte[] decodeGP = Base64.decode(resultNodeGPStr, Base64.DEFAULT);

                    String key = resultNodeEmailStr + symCrypto.sha512(resultNodeEmailStr);
                    byte[] decGP = symCrypto.AESDecrypt(decodeGP, key);

                    strResultXML = new String(decGP);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);
                    error = errorMsgNode.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
        }
        return strResultXML;
    }

    public String getServicePoint(String in_strLoginID)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading endpoints for " + in_strLoginID);
        error = "";
        String strServicePoint = "";
        try {
            strServicePoint = tempServicePointForIdentity.get(in_strLoginID);
            if (strServicePoint == null) strServicePoint = "";

            AndroidCommunication androidCommunication;
            if (strServicePoint.length() == 0) {
                String strRequestXML = "<parameters><loginid>" + TextUtils.htmlEncode(in_strLoginID) + "</loginid></parameters>";
                androidCommunication = new AndroidCommunication(mContext);
                strServicePoint = androidCommunication.executeCommand("CLIENT", "GET_SERVICE_POINT", strRequestXML);
                // the raw response is cached per identity and parsed again on each call
                tempServicePointForIdentity.put(in_strLoginID, strServicePoint);
            } else {
                androidCommunication = null;
            }

            if (strServicePoint.length() > 0) {
                String strParsedServicePoint = parseServicePoint(strServicePoint);
                if (strParsedServicePoint != null) {
                    strServicePoint = strParsedServicePoint;
                }
            } else {
                error = androidCommunication.getError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
        }
        return strServicePoint;
    }

}
