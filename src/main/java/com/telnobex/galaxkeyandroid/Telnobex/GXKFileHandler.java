/*
 * Wraps a GXK container and a KSecure helper to build and open secured document files, manage
 * identities and call the server. To secure a file, callers add users with fnAddUser and a
 * document with fnAddDocumen, then call SecureDocument. It fetches recipients' public keys,
 * encrypts one random symmetric key per recipient inside their user XML, and writes a
 * length-prefixed header followed by the AES-encrypted document. restoreFile reverses this with an
 * identity's private key, after confirmation, revocation and validity-date checks. Most methods
 * first copy GXK's app data path into KSecure, then copy KSecure's error into GXK's error message.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.GXKEmailStatus;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.telnobex.galaxkeycorelib.SecuredDocument;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.kobjects.base64.Base64;
import org.w3c.dom.Node;

public class GXKFileHandler {
    /**
     * Tag passed to the exception logger; it holds the runtime class name.
     */
    String DEBUG_STRING = this.getClass().getName();
    Context mContext;

    /**
     * Kept here, but getAppDataPath reads the value back from gxk instead.
     */
    private String appDataPath = "";


    KSecure kSecure;
    Symm symm;
    /**
     * Set by restoreFile to the user entry matching the restoring identity, and left in place
     * after it returns, so callers can read its loaded options.
     */
    public TelnobexUser m_gUser;
    public GXK gxk;

    public GXKFileHandler(Context context) {
        mContext = context;
        kSecure = new KSecure(mContext);
        symm = new Symm();
        gxk = new GXK(mContext);
    }

    /**
     * Both this object and gxk keep the path; later calls push gxk's copy into kSecure before each
     * KSecure operation.
     */
    public void setAppDataPath(String app_data_path) {
        this.appDataPath = app_data_path;
        gxk.setAppDataPath(app_data_path);
    }

    public String getAppDataPath() {
        return gxk.getAppDataPath();
    }

    public GXK getGXK() {
        return gxk;
    }

    public String getErrorMessage() {
        return gxk.getErrorMessage();
    }

    public void setErrorMessage(String error_message) {
        gxk.setErrorMessage(error_message);
    }

    /**
     * Returns only identities whose status is "Active" in any letter case and whose email does not
     * contain ".revoked."; null entries and null emails are skipped, and an empty source gives an
     * empty list.
     */
    public ArrayList<KIdentity> getIdentities() {
        kSecure.identities = kSecure.identities;
        ArrayList<KIdentity> list = new ArrayList<KIdentity>();
        if (kSecure.identities.size() > 0) {
            for (KIdentity identity : kSecure.identities) {
                if (identity != null && identity.getEmailId() != null && !identity.getEmailId().contains(".revoked.") && identity.getStatus().equalsIgnoreCase("Active")) {
                    list.add(identity);
                }
            }
        }
        return list;
    }

    /**
     * Same filter as getIdentities, but it keeps status "Inactive" in any letter case.
     */
    public ArrayList<KIdentity> getInactiveIdentities() {
        kSecure.identities = kSecure.identities;

        ArrayList<KIdentity> list = new ArrayList<KIdentity>();
        if (kSecure.identities.size() > 0) {
            for (KIdentity identity : kSecure.identities) {
                if (identity != null && identity.getEmailId() != null && !identity.getEmailId().contains(".revoked.") && identity.getStatus().equalsIgnoreCase("Inactive")) {
                    list.add(identity);
                }
            }
        }
        return list;
    }

    /**
     * Keeps status "unregistered" in any letter case; unlike the other two filters it does not
     * drop ".revoked." emails.
     */
    public ArrayList<KIdentity> getUnregisteredIdentities() {
        kSecure.identities = kSecure.identities;

        ArrayList<KIdentity> list = new ArrayList<KIdentity>();
        if (kSecure.identities.size() > 0) {
            for (KIdentity identity : kSecure.identities) {
                if (identity != null && identity.getEmailId() != null && identity.getStatus().equalsIgnoreCase("unregistered")) {
                    list.add(identity);
                }
            }
        }
        return list;
    }


    public String fnGetNotRegisteredText(int restoreOrSecure, String props) {
        return kSecure.fnGetNotRegisteredText(restoreOrSecure, props);
    }

    public int getAllPublicIdentities() {
        return kSecure.getAllPublicIdentities();
    }

    /**
     * The public identity is fetched first so that KSecure holds the key when it is read back. Any
     * exception is logged and turns into an empty string, never a null.
     */
    public String fnGetPublicKeyForEmail(String email) {
        try {
            kSecure.getPublicIdentity(email);
            String key = kSecure.getPubliKeyForEmail(email);
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return "";
        }
    }

    /**
     * Creates the .GXK file, get the public keys from the server, parse them, store into internal list and finally create the .GXK
     *
     * @param path Path of the GXK file
     * @param pass Password for the identity
     */
    public int SecureDocument(String path, String pass, boolean gmsSign, int registration) {
        LoggerTelnobex.fnLogProgress("GXKFileHandler: Securing document");
        gxk.setErrorMessage("");
        kSecure.setAppDataPath(gxk.getAppDataPath());
        File gxkFile = new File(path);
        int ret = -1;
        try {
            // Recipient emails are joined with ";" and no trailing separator, e.g. two users give
            // "a@x;b@y". Every user flagged as owner is passed to setDocOwner, so the last one
            // wins.
            String recipients = "";
            for (int i = 0; i < gxk.userList.size(); i++) {
                TelnobexUser user = gxk.userList.get(i);
                recipients = recipients.concat(user.getEmailId());
                if (i != gxk.userList.size() - 1) {
                    recipients = recipients.concat(";");
                }
                if (user.getOwner()) {
                    kSecure.setDocOwner(user.getEmailId());
                }
            }
            // Zero means every recipient's public identity is now held by kSecure; only then is
            // the output file opened.
            if (kSecure.getPublicIdentity(recipients) == 0) {
                LoggerTelnobex.fnLogProgress("GXKFileHandler: Got public keys");

                System.out.print("Got public keys\r\n");
                int inviteRet = kSecure.inviteUsers();
                FileOutputStream write_id;
                write_id = new FileOutputStream(gxkFile);
                gxkFile.createNewFile();
                DataOutputStream out = new DataOutputStream(write_id);

                // One 20-character key from SecureRandom over the 62-character alphabet AB is
                // shared by every recipient and every document in this file.
                String symm_key = randomString(20);
                // File layout: the marker, a 4-byte version length and the version, a 4-byte
                // length and the security XML, then for each document a 4-byte length, its XML and
                // its encrypted bytes.
                out.write("#GSS#".getBytes());
                //GSS Version
                String version = "2.0";
                // A signed file gets "2.2"; registration values 1, 2 or 3 then override either
                // choice with "2.5", so gmsSign true with registration 2 writes "2.5".
                if (gmsSign)
                    version = "2.2";

                if (registration == 1 || registration == 2 || registration == 3) {
                    version = "2.5";
                }
                byte[] version_bytes = version.getBytes();
                // The length prefix is little-endian: "2.5" has length 3, written as the bytes 3,
                // 0, 0, 0.
                out.write(toBytes(version.length()),


                        0, 4);
                out.write(version_bytes, 0, version_bytes.length);

                System.out.print("Writing user info\r\n");
                //Generate the xml
                String userDataXml = "";
                String node_security = "<security>";
                for (int i = 0; i < gxk.userList.size(); i++) {
                    TelnobexUser user = gxk.userList.get(i);

                    // The symmetric key is stored on every user before getXML, so each user's XML
                    // carries it and only that user's private key can recover it after RSA
                    // encryption.
                    user.setSymmetricKey(symm_key);
                    String node_email2 = "<email><id>".concat(user.getEmailId()).concat("</id>");
                    if (user.getOwner()) {
                        userDataXml = user.getEmailId();
                    }
                    String user_info_xml = user.getXML();
                    String publickey2 = kSecure.getPubliKeyForEmail(user.getEmailId());
                    // Each user's data is encrypted with that user's own public key, which
                    // getPublicIdentity loaded above.
                    String user_info_encrypted = symm.RSAEncrypt(publickey2, user_info_xml);

                    LoggerTelnobex.fnLogProgress("GXKFileHandler: Secured user data- " + user_info_encrypted);
                    node_security = node_security.concat(node_email2.concat("<data>").concat(user_info_encrypted).concat("</data></email>"));
                }
                LoggerTelnobex.fnLogProgress("GXKFileHandler- Sending data for Digital Signature");
                // Only the first document is signed, using pass and its source path; an empty
                // documentList throws here and ends the call with -1.
                SecuredDocument f = gxk.documentList.get(0);
                if (gmsSign) {

                    String signature = kSecure.fnSign(pass, f.getSourcePath());

                    node_security = node_security.concat("<signature>").concat(signature).concat("</signature>");

                    LoggerTelnobex.fnLogProgress("GXKFileHandler : Received Digital Signature Data");

                }
                // The security XML is closed only after all email entries and the optional
                // signature, so it always ends with securedby.
                node_security = node_security.concat("<securedby>").concat(userDataXml).concat("</securedby></security>");
                // This prefix is what a reader uses to find where the security XML ends and the
                // first document header begins.
                out.write(toBytes(node_security.length()), 0, 4);
                out.write(node_security.getBytes("UTF-8"));
                LoggerTelnobex.fnLogProgress("GXKFileHandler: Securing document");

                // With fnAddDocumen the list holds exactly one document, but the loop writes any
                // number in order.
                for (int i = 0; i < gxk.documentList.size(); i++) {
                    SecuredDocument f2 = gxk.documentList.get(i);
                    LoggerTelnobex.fnLogProgress("GXKFileHandler: Read the document");
                    File file = new File(f2.getSourcePath());
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    // The buffer is sized from available(), and readFully then reads that many
                    // bytes of the whole source file.
                    byte[] file_byte = new byte[in.available()];
                    System.out.print("File Length = " + String.valueOf(in.available()));
                    in.readFully(file_byte);
                    in.close();
                    LoggerTelnobex.fnLogProgress("GXKFileHandler: Encrypting the data");
                    // Every document is encrypted with the same random key from above.
                    byte[] securedXML = symm.AESEncrypt(file_byte, symm_key);
                    // The encrypted size is set before getXML, so the document header carries the
                    // byte count that restoreFile later reads back with getSecuredSize.
                    f2.setSecuredSize(securedXML.length);
                    String node_file = f2.getXML();


                    // This prefix counts the header's bytes; the encrypted data follows it without
                    // a prefix of its own, so its length comes only from the header.
                    out.write(toBytes(node_file.getBytes().length), 0, 4);
                    out.write(node_file.getBytes("UTF-8"));

                    if (securedXML != null) {
                        LoggerTelnobex.fnLogProgress("GXKFileHandler: Writing the data");
                        out.write(securedXML, 0, securedXML.length);
                        LoggerTelnobex.fnLogProgress("GXKFileHandler: Done without error");
                    } else {
                        LoggerTelnobex.fnLogProgress("GXKFileHandler: Could not secure, encrypted data is null");
                        System.out.print("Could not secure, encrypted data is null\r\n");
                        System.out.print(kSecure.getError());
                        inviteRet = -1;
                    }
                }

                // Both streams are flushed and closed before ret takes the invite result, so a
                // failure here leaves ret at -1.
                out.flush();
                write_id.flush();
                out.close();
                write_id.close();
                ret = inviteRet;
            } else {
                gxk.setErrorMessage(kSecure.getError());
                System.out.print(kSecure.getError());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            gxk.setErrorMessage(ex.getMessage());
            System.out.print(ex.getMessage());
        }
        return ret;
    }

    /**
     * Builds len characters, each picked with the SecureRandom rnd from the AB alphabet.
     */
    String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Packs an int into 4 bytes, least significant first: 300 (0x012C) gives 0x2C, 0x01, 0x00,
     * 0x00.
     */
    byte[] toBytes(int i) {
        byte[] result = new byte[4];

        result[3] = (byte) (i >> 24);
        result[2] = (byte) (i >> 16);
        result[1] = (byte) (i >> 8);
        result[0] = (byte) (i);

        return result;
    }

    final static String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static Random rnd = new SecureRandom();

    /**
     * Loads the identity with that username
     *
     * @param iPath The path where the identity is located
     * @param pass  The password that identity has
     */
    public String loadIdentity(String iPath, String pass) {
        kSecure.setAppDataPath(gxk.getAppDataPath());
        kSecure.loadIdentity(iPath);
        String str = kSecure.getError();
        gxk.setErrorMessage(str);
        return str;
    }

    /**
     * The service point is set on kSecure before loading, so the load works against SP.
     */
    public String loadSecuredIdentities(String path, String SP) {
        gxk.setErrorMessage("");
        kSecure.setAppDataPath(gxk.getAppDataPath());
        kSecure.servicePoint = SP;
        kSecure.loadSecuredIdentities(path);

        String str = kSecure.getError();
        gxk.setErrorMessage(str);
        return str;
    }

    /**
     * Notifies the sender about rejection of the secured file
     */
    public int notifyRejectionToSender(String username, String pass) {
        LoggerTelnobex.fnLogProgress("GXKFileHandler: Notifying rejection notification to sender");
        int i = 0;
        try {
            gxk.setErrorMessage("");
            kSecure.setAppDataPath(gxk.getAppDataPath());

            // Authentication must succeed first because the current identity's private key is read
            // from kSecure just below.
            int ret = fnAuthenticateLocallyForUsername(username, pass);
            if (ret == 0) {
                // The stored private key is Base64 text that is AES-encrypted with the password;
                // decrypting gives the key XML that RSADecrypt takes.
                byte[] pkey = Base64.decode(kSecure.currentIdentity.privateKey);
                pkey = symm.AESDecrypt(pkey, pass);

                String pkey_xml = new String(pkey);
                TelnobexUser eUser = null;
                // Each user is assigned and then set back to null unless its email matches
                // case-insensitively, so eUser ends up null when no user matches.
                for (int userIndex = 0; userIndex < gxk.userList.size(); userIndex++) {
                    eUser = gxk.userList.get(userIndex);
                    if (eUser.getEmailId().compareToIgnoreCase(username) == 0)
                        break;
                    eUser = null;
                }
                if (eUser != null) {
                    String user_info_xml = symm.RSADecrypt(pkey_xml, eUser.getSecuredDataNode());
                    // If the current key cannot open the data, the code retries with each revoked
                    // identity that has the same username, stopping at the first key that yields
                    // non-empty XML.
                    if (user_info_xml == null || user_info_xml.isEmpty()) {
                        String identityName = "";
                        for (KIdentity identity : kSecure.identities) {
                            if (identity.getEmailId().equalsIgnoreCase(username)) {
                                identityName = identity.getUsername();
                                break;
                            }
                        }
                        for (KIdentity identity : kSecure.identities) {
                            if (identity.getEmailId().contains(".revoked.") && identity.getUsername().equalsIgnoreCase(identityName)) {
                                byte[] revokedkey = Base64.decode(identity.privateKey);
                                revokedkey = symm.AESDecrypt(revokedkey, pass);
                                String newPKey = new String(revokedkey);
                                user_info_xml = symm.RSADecrypt(newPKey, eUser.getSecuredDataNode());
                                if (user_info_xml != null && !user_info_xml.isEmpty()) {
                                    break;
                                }
                            }
                        }
                    }
                    if (user_info_xml != null && !user_info_xml.isEmpty()) {
                        // Loading the decrypted XML fills the user's fields before the sender is
                        // notified.
                        eUser.LoadFromXML(user_info_xml);
                        SecuredDocument f = gxk.documentList.get(0);
                        if (f != null) {
                            LoggerTelnobex.fnLogProgress("GXKFileHandler: Sending to notify rejection");
                            String message = f.getDocumentName();
                            // The document name is sent both as the message and as the document
                            // name, with status "REJECTED".
                            i = kSecure.notifySender(gxk.getGxkOwner(), eUser.getEmailId(), message, f.getDocumentName(), "REJECTED");

                            if (i == -1) {
                                LoggerTelnobex.fnLogProgress("GXKFileHandler: Error while sending rejection notification to sender");
                                gxk.setErrorMessage(mContext.getString(R.string.error_sending_rejectn_notif_to_sender));
                            }
                        }
                    } else {
                        LoggerTelnobex.fnLogProgress("GXKFileHandler: Error " + kSecure.getError());
                        gxk.setErrorMessage(kSecure.getError());
                    }
                }
            } else {
                LoggerTelnobex.fnLogProgress("GXKFileHandler: Error " + kSecure.getError());
                gxk.setErrorMessage(kSecure.getError());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            gxk.setErrorMessage(e.getLocalizedMessage());
        }
        return i;
    }

    /**
     * Copies the file at sourceDir into a folder on external storage under logFileName, 1 KB at a
     * time. It returns the new file, or null after logging an IOException.
     */
    private File fnCopyLogFileToSDCard(String sourceDir, String logFileName) {
        try {
            File logFile = new File(sourceDir);
            File exportDir = new File(Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            File file = new File(exportDir, logFileName);
            InputStream in = new FileInputStream(logFile);
            OutputStream out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            return file;

        } catch (IOException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            return null;
        }
    }

    /**
     * Extracts the file into the given path
     *
     * @param restorePath  Path, where file will be extracted
     * @param pass         Password for the revoked identities
     * @param restoredFile Identity used to decrypt the file
     */
    public String restoreFile(KIdentity restoredFile, String pass, String restorePath, Boolean sendNotficationToSender, Date originalDate, boolean outlookShare) {
        FileInputStream gxkInputStream = null;
        String outputFilePath = "";
        DataInputStream gxkdataInputStream = null;
        FileOutputStream restoreOutputStream = null;
        DataOutputStream restoredataOutputStream = null;
        try {
            LoggerTelnobex.fnLogProgress("GXKFileHandler: Restoring file");

            gxk.setErrorMessage("");
            kSecure.setAppDataPath(gxk.getAppDataPath());
            // Set on kSecure before decryption starts; it is not reset in this method.
            kSecure.bIsDecrypting = true;
            byte[] pkey = Base64.decode(restoredFile.privateKey);
            pkey = symm.AESDecrypt(pkey, SharedPrefManager.getPassword());
            String pkey_xml = new String(pkey);
            m_gUser = null;
            // Same search as in notifyRejectionToSender: m_gUser stays null unless a user's email
            // matches the identity's email case-insensitively, and then nothing is restored and no
            // error is set.
            for (int i = 0; i < gxk.userList.size(); i++) {
                m_gUser = gxk.userList.get(i);
                if (m_gUser.getEmailId().compareToIgnoreCase(restoredFile.getEmailId()) == 0)
                    break;
                m_gUser = null;
            }
            if (m_gUser != null) {
                String user_info_xml = symm.RSADecrypt(pkey_xml, m_gUser.getSecuredDataNode());

                if (TextUtils.isEmpty(user_info_xml)) {

                    // Starts as the identity count as text; it becomes a username only if some
                    // identity's email matches, and the revoked-key search below compares against
                    // whichever value results.
                    String identityName = kSecure.identities.size() + "";
                    for (KIdentity identity : kSecure.identities) {
                        if (identity.getEmailId().equalsIgnoreCase(restoredFile.getEmailId())) {
                            identityName = identity.getUsername();
                            break;
                        }
                    }
                    // Tries each revoked identity with that username in turn, using pass, until
                    // one decrypts non-empty user XML.
                    for (KIdentity identity : kSecure.identities) {
                        if (identity.getEmailId().contains(".revoked.") && identity.getUsername().equalsIgnoreCase(identityName)) {
                            byte[] revokedkey = Base64.decode(identity.privateKey);
                            revokedkey = symm.AESDecrypt(revokedkey, pass);
                            String newPKey = new String(revokedkey);
                            user_info_xml = symm.RSADecrypt(newPKey, m_gUser.getSecuredDataNode());
                            if (user_info_xml != null && !user_info_xml.isEmpty()) {
                                break;
                            }
                        }
                    }

                }
                if (user_info_xml != null && !user_info_xml.isEmpty()) {
                    m_gUser.LoadFromXML(user_info_xml);
                    SecuredDocument f = gxk.documentList.get(0);
                    if (f != null) {
                        // A trailing slash is added so the file name can be appended directly.
                        if (!restorePath.endsWith("/"))
                            restorePath = restorePath + "/";
                        String filename;
                        // Type 1 documents are restored as .eml files
                        if (f.getFileType().getGxkType() != 1) {
                            outputFilePath = restorePath + new File(f.getDocumentName()).getName();
                            filename = f.getDocumentName();
                            if (f.getDocumentName().contains("."))
                                filename = f.getDocumentName().substring(0, f.getDocumentName().lastIndexOf('.'));
                        } else {
                            filename = f.getDocumentName();
                            if (filename.contains("/")) {
                                filename = filename.replace("/", "_");
                            }
                            if (filename.contains("."))
                                filename = filename.substring(0, filename.lastIndexOf('.'));
                            outputFilePath = restorePath + filename + ".eml";
                        }
                        // If confirmation is forced and no notification is sent, the restore is
                        // blocked unless outlookShare is set. With a notification, "ACKNOWLEDGED"
                        // is sent and the restore goes on.
                        if (m_gUser.getForceConfirm()) {
                            if (!sendNotficationToSender) {
                                if (!outlookShare) {
                                    outputFilePath = "";
                                    gxk.setErrorMessage("NOTIFICATION_REQUIRED");
                                }
                            } else {
                                LoggerTelnobex.fnLogProgress("GXKFileHandler: Send notification to sender");
                                kSecure.notifySender(gxk.getGxkOwner(), m_gUser.getEmailId(), filename, f.getDocumentName(), "ACKNOWLEDGED");
                            }
                        }
                        // For revocable documents the owner's service point is asked; any
                        // non-empty reply blocks the restore and becomes the error message.
                        if (m_gUser.bRevocable) {
                            String SP = ServicePoint.fnGetServicePointforEmail(gxk.getGxkOwner(), mContext);
                            LoggerTelnobex.fnLogProgress("GXKFileHandler: Found user to revokable");
                            String err_nessage = getRevocable(f.getGxkId(), gxk.getGxkOwner(), SP);
                            if (err_nessage != null && !err_nessage.isEmpty()) {
                                outputFilePath = "";
                                gxk.setErrorMessage(err_nessage);
                            }

                        }
                        try {
                            Calendar cur_Date = Calendar.getInstance();
                            Calendar start_Date = Calendar.getInstance();
                            Calendar trueStartDate = Calendar.getInstance();
                            Calendar end_date = Calendar.getInstance();
                            if (m_gUser.m_ValidFrom != null) {
                                LoggerTelnobex.fnLogProgress("GXKFileHandler: Checking validity valid-from of the secured mail");
                                LoggerTelnobex.fnLogProgress("Context : " + mContext);
                                String date_60 = SimpleDateFormat.getDateTimeInstance().format(m_gUser.m_ValidFrom);


                                try {
                                    // Without originalDate neither validity check can run, so the
                                    // restore is blocked with the network timeout message.
                                    if (originalDate != null) {
                                        cur_Date.setTime(Calendar.getInstance().getTime());
                                        start_Date.setTime(originalDate);
                                        trueStartDate.setTime(m_gUser.m_ValidFrom);
                                        // If the device clock is behind originalDate, only
                                        // originalDate is compared. Otherwise the valid-from time
                                        // must not be later than either now or originalDate.
                                        // Example: valid-from at 10:00, originalDate at 09:00 and
                                        // now at 11:00 is blocked by the second test.
                                        if (cur_Date.getTimeInMillis() < start_Date.getTimeInMillis()) {
                                            if (trueStartDate.getTimeInMillis() > start_Date.getTimeInMillis()) {
                                                outputFilePath = "";
                                                gxk.setErrorMessage(LocalizationFormatter.fnGetString(mContext, R.string.error_vaid_from, date_60));
                                            }
                                        } else {
                                            if (trueStartDate.getTimeInMillis() > cur_Date.getTimeInMillis()) {
                                                outputFilePath = "";
                                                gxk.setErrorMessage(LocalizationFormatter.fnGetString(mContext, R.string.error_vaid_from, date_60));
                                            } else if (trueStartDate.getTimeInMillis() > start_Date.getTimeInMillis()) {
                                                outputFilePath = "";
                                                gxk.setErrorMessage(LocalizationFormatter.fnGetString(mContext, R.string.error_vaid_from, date_60));
                                            }
                                        }
                                    } else {
                                        gxk.setErrorMessage(mContext.getString(R.string.error_network_gxk_timeout));
                                        outputFilePath = "";
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                }
                            }


                            if (m_gUser.m_ValidTill != null) {
                                LoggerTelnobex.fnLogProgress("GXKFileHandler: Checking validity valid-till of the secured mail");
                                LoggerTelnobex.fnLogProgress("Context : " + mContext);

                                try {
                                    if (originalDate != null) {
                                        cur_Date.setTime(Calendar.getInstance().getTime());
                                        start_Date.setTime(originalDate);

                                        end_date.setTime(m_gUser.m_ValidTill);
                                        // If the clock is behind originalDate, the restore is
                                        // blocked only when originalDate is past valid-till.
                                        // Otherwise it is blocked when now is past valid-till.
                                        if (cur_Date.getTimeInMillis() < start_Date.getTimeInMillis()) {
                                            if (start_Date.getTimeInMillis() > end_date.getTimeInMillis()) {
                                                outputFilePath = "";
                                                gxk.setErrorMessage(mContext.getString(R.string.error_gxk_timed_out));
                                            }
                                        } else {
                                            if (cur_Date.getTimeInMillis() > end_date.getTimeInMillis()) {
                                                outputFilePath = "";
                                                gxk.setErrorMessage("");
                                                gxk.setErrorMessage(mContext.getString(R.string.error_gxk_timed_out));
                                            }
                                        }
                                    } else {
                                        gxk.setErrorMessage(mContext.getString(R.string.error_network_gxk_timeout));
                                        outputFilePath = "";
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                }
                            }
                            // The error message was cleared at the start, so any check above that
                            // set one stops the restore here, and the emptied path is returned.
                            if (!gxk.getErrorMessage().isEmpty()) {
                                return outputFilePath;
                            } else {
                                LoggerTelnobex.fnLogProgress("GXKFileHandler: Performing actual restoration of file");
                                gxkInputStream = new FileInputStream(gxk.getGxkPath());
                                gxkdataInputStream = new DataInputStream(gxkInputStream);
                                byte[] byte_file_enc = new byte[(int) f.getSecuredSize()];
                                // Seeks to this document's offset in the container and reads
                                // exactly the encrypted size that was recorded when the file was
                                // secured.
                                gxkdataInputStream.skip(f.getOffsetInFile());
                                gxkdataInputStream.read(byte_file_enc, 0, (int) f.getSecuredSize());
                                // The symmetric key comes from the user XML loaded above, which is
                                // why the user data had to be decrypted first.
                                byte_file_enc = symm.AESDecrypt(byte_file_enc, m_gUser.getSymmetricKey());
                                // All whitespace is removed from the whole path, directories
                                // included, before the file is created.
                                outputFilePath = outputFilePath.replaceAll("\\s", "");

                                File restoreFile = new File(outputFilePath);
                                restoreOutputStream = new FileOutputStream(restoreFile);
                                restoreFile.createNewFile();
                                restoredataOutputStream = new DataOutputStream(restoreOutputStream);
                                restoredataOutputStream.write(byte_file_enc, 0, byte_file_enc.length);
                                // A document name without an extension takes the extension of the
                                // written path; for a type 1 name "note" that gives "note.eml".
                                if (!f.getDocumentName().contains(".")) {
                                    f.setDocumentName(f.getDocumentName() + restoreFile.getAbsolutePath().substring(restoreFile.getAbsolutePath().lastIndexOf(".")));
                                }
                                restoredataOutputStream.close();
                                restoreOutputStream.close();
                                gxkInputStream.close();
                                gxkdataInputStream.close();

                                return outputFilePath;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                            outputFilePath = "";
                            gxk.setErrorMessage(e.getLocalizedMessage());
                            if (KSecure.currentIdentity == null) {
                                gxk.setErrorMessage(mContext.getString(R.string.error_cannot_find_identity));
                            }
                        }
                    }
                } else {
                    gxk.setErrorMessage(kSecure.getError());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            outputFilePath = "";
            gxk.setErrorMessage(e.getLocalizedMessage());
            if (KSecure.currentIdentity == null) {
                gxk.setErrorMessage(mContext.getString(R.string.error_cannot_find_identity));
            }
        } finally {
            // Closes whatever streams were opened, whether the method returned early or threw.
            try {
                if (gxkdataInputStream != null)
                    gxkdataInputStream.close();
                if (gxkInputStream != null)
                    gxkInputStream.close();
                if (restoredataOutputStream != null)
                    restoredataOutputStream.close();
                if (restoreOutputStream != null)
                    restoreOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }
        return outputFilePath;
    }

    /**
     * Sets the document owner to the email before authenticating. kSecure's error is copied even
     * on success, where it may be empty, and an exception returns -1.
     */
    public int fnAuthenticateLocallyForUsername(String Email, String password) {
        LoggerTelnobex.fnLogProgress("GXKFileHandler: Authenticating locally for username- " + Email);
        gxk.setErrorMessage("");
        int ret = 0;

        try {
            kSecure.setAppDataPath(gxk.getAppDataPath());
            kSecure.setDocOwner(Email);
            ret = kSecure.fnAuthenticateLocallyForUsername(Email, password);
            gxk.setErrorMessage(kSecure.getError());
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return ret;
    }

    /**
     * Returns kSecure's result, or -1 if it throws, with the error message set on either failure.
     */
    public int fnLoadEndPoints(String SPs) {
        gxk.setErrorMessage("");
        int ret = -1;
        try {
            kSecure.setAppDataPath(gxk.getAppDataPath());
            ret = kSecure.fnLoadEndPoints(SPs);
            if (ret == -1)
                gxk.setErrorMessage(kSecure.getError());
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            gxk.setErrorMessage(e.getMessage());
        }
        return ret;
    }

    /**
     * On success it rebuilds gxk.listEmailStatus with one entry per public identity kSecure holds.
     * A loaded identity counts as registered, and an unloaded one is marked to be invited.
     */
    public int fnGetEmailStatusFor(String email) {
        LoggerTelnobex.fnLogProgress("GXKFileHandler: Getting email status for- " + email);

        gxk.setErrorMessage("");
        int ret = -1;

        try {
            ret = kSecure.getPublicIdentity(email);
            if (ret == 0) {
                gxk.listEmailStatus = new ArrayList<GXKEmailStatus>();
                for (PublicIdentity pI : kSecure.publicIdentities) {

                    GXKEmailStatus emailStatus = new GXKEmailStatus();
                    emailStatus.setEmailId(pI.getEmailId());
                    if (!pI.isLoaded()) {
                        emailStatus.setShouldInvite(true);
                        emailStatus.setTelnobexRegistered(false);
                    } else {
                        emailStatus.setShouldInvite(false);
                        emailStatus.setTelnobexRegistered(true);
                    }
                    gxk.listEmailStatus.add(emailStatus);
                }
            } else {
                // Uses kSecure's error when there is one; otherwise it falls back to a hint about
                // the internet connection.
                if (kSecure.getError() != null && kSecure.getError() != "") {
                    gxk.setErrorMessage("Could not fetch identity details for recipients. \nError: " + kSecure.getError());
                } else {
                    gxk.setErrorMessage(" Could not fetch identity details for recipients. Make sure you are connected to the internet.");
                }

                ret = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return ret;
    }

    /**
     * Appends, so users from earlier calls stay until clearLists runs.
     */
    public void fnAddUser(TelnobexUser user) {
        gxk.userList.add(user);
    }

    /**
     * Clears the list first, so only the most recently added document is kept.
     */
    public void fnAddDocumen(SecuredDocument f) {
        gxk.documentList.clear();
        gxk.documentList.add(f);
    }

    /**
     * Sets the document owner to Email before sending invites; -1 copies kSecure's error into the
     * error message.
     */
    public int inviteUsers(String Email) {
        LoggerTelnobex.fnLogProgress("GXKFileHandler: Inviting users");
        kSecure.setDocOwner(Email);
        gxk.setErrorMessage("");
        int ret = kSecure.inviteUsers();

        if (ret == -1)
            gxk.setErrorMessage(kSecure.getError());
        return ret;
    }

    /**
     * Uses a fresh KSecure that gets only the GMS service point from the shared one, so the shared
     * instance's error and state stay unchanged.
     */
    public int fnCallWebServiceOnGMS(String servicePoint, int method, String Payload, String gmsKey) {

        gxk.setErrorMessage("");
        int ret = -1;
        try {
            KSecure kSec=new KSecure(mContext);

            kSec.servicePointGms = getServicePointGms();
            ret = kSec.fnCallWebServiceOnGMS(servicePoint, method, Payload, gmsKey);
            if (ret == -1)
                gxk.setErrorMessage(kSec.getError());
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            gxk.setErrorMessage(e.getLocalizedMessage());
            ret = -1;
        }
        return ret;
    }

    /**
     * Returns the identity that kSecure holds as current, or null when kSecure is null.
     */
    public KIdentity getCurrentIdentity() {
        if (kSecure != null) {
            return kSecure.currentIdentity;
        } else {
            return null;
        }
    }

    public void clearLists() {
        gxk.clearLists();
    }

    public String getServicePoint() {
        return kSecure.servicePoint;
    }

    public void setServicePoint(String SP) {
        kSecure.servicePoint = SP;
    }

    public String getServicePointGms() {
        return kSecure.servicePointGms;
    }

    public void setServicePointGms(String SP) {
        kSecure.servicePointGms = SP;
    }

    /**
     * These pass-through calls push the app data path into kSecure first and then return its
     * result unchanged.
     */
    public String getServerTime() {
        kSecure.setAppDataPath(gxk.getAppDataPath());
        return kSecure.fnGetServerTime();
    }

    public String getRevocable(String gxkId, String gxkOwner, String SP) {
        kSecure.setAppDataPath(gxk.getAppDataPath());
        return kSecure.fnGetRevocable(gxkId, gxkOwner, mContext, SP);
    }

    public String sendLogs(String appDataPath, String outputPath, String sendto) {
        kSecure.setAppDataPath(gxk.getAppDataPath());
        return kSecure.fnCallWebServiceToSendLogs(appDataPath, outputPath, sendto);
    }

    public String fnRegisterNewUser(String username, Context context) {
        kSecure.setAppDataPath(gxk.getAppDataPath());
        return kSecure.fnRegisterUser(username, context);
    }

    /**
     * The RMS, audit, sign-list, revoke and delete calls below pass the context and arguments
     * straight to kSecure without changing the app data path or the error message.
     */
    public Node getRMSState(String gxkId, String id, String gxkowner, String infoType) {

        return kSecure.fnGetRMSCheckStatus(gxkId, id, mContext, gxkowner, infoType);
    }

    public String getRMSRequest(String gxkId, String gxkOwner, String gxkFrom, String gxkTo, String gxkCC, String gxkSubject, String requestType) {

        return kSecure.fnRMSRequest(mContext, gxkId, gxkOwner, gxkFrom, gxkTo, gxkCC, gxkSubject, requestType);
    }

    public String sendAuditEntry(String xml) {

        return kSecure.fnSendAuditLog(mContext, xml);
    }

    public Node getSecureSignList(String gxkOwner) {

        return kSecure.fnSecSignList(mContext, gxkOwner);
    }

    public String getSecureSignDocFile(String filename, String owneremail, String gxkId) {

        return kSecure.fnSecSignDocFile(mContext, filename, owneremail, gxkId);
    }

    public String revokeEmail(String emailId, String gxkOwner) {

        return kSecure.fnRevokeEmail(mContext, emailId, gxkOwner);
    }

    public String deleteEmail(String doc_data, String username, String gxkOwner) {

        return kSecure.fnDeleteEmail(mContext, doc_data, username, gxkOwner);
    }
}
