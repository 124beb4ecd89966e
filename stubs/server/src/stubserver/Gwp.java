/*
 * Stand-in for the vendor's server command part: answers each
 * (strObjectName, strCommand) the client sends through fnExecuteCommand, doing the work from the
 * request and the state folder. The key
 * strings are the client's own literals, each used where the client uses it. AD, OKTA and Yoti
 * sign-in and the SMS gateway are plain stand-ins here: they check against the account's own
 * settings, and a one-time code goes to sms/<lid>.txt, sms.log and the log.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

final class Gwp {

    // The client's key literals, named after where the client uses them.
    static final String KEY_IDENTITY = "KEY_PLACEHOLDER_";          // DO_NOT_AUTHENTICATE reply, AUTHENTICATE and AWS_DETAILS password, AWS_DETAILS email, REVOKE_GET_STATUS g/e
    static final String KEY_CLIENT = "AES_KEY_PLACEHOLDER";         // REGISTER_ME, UPLOAD_GSS_FILE, 2FA, AD/OKTA wrapper, YOTI, REPORT_EXCEPTION, e-mail rows, awslid/awsp
    static final String KEY_UPLOAD_RETRY = "OLK389SJFUQ34000";      // UPLOAD_GSS_FILE sent by ServiceLoadSavedGSSFiles
    static final String KEY_AUTH = "AUTH_AES_KEY_PLACEHOLDER";      // AD/OKTA l and p
    static final String KEY_MAILDATA = "YOUR_AES_KEY_16B";           // mail list, file info, download, revoke, delete, wet sign, signed_body_text read by ActivityEmailComposer
    static final String KEY_SERVER_PARAM = "<SERVER_PARAM_KEY>";     // RMS status and request, PUT_DOCUMENT
    static final String KEY_ACCOUNT = "REPLACE_WITH_KEY";           // GET_ACCOUNT_DETAILS password
    static final String KEY_TWOFA = "AES_KEY_16_CHARS";             // twofa blob read by ActivityAuthentication, the intent filter and task_2FAOTP_Validator
    static final String KEY_QR = "QR_AES_KEY_PLACEHOLDER";          // 2FA QR read by ActivityTwoFactorAuthentication
    static final String KEY_AWS_DETAILS = "AES_KEY_16_BYTES";       // AWS_DETAILS awslid/awsp read by FileDownloadFragment
    static final String KEY_GMS_PWD = "YOUR_16_CHAR_KEY";           // UPDATE_EMAIL_SERVER_CREDENTIALS telnobex_secure_pwd
    static final String KEY_AUDIT = "<ENCRYPTION_KEY>";             // AUDIT/LOG (Constants.ENCRYPTION_KEY)

    static final String NOT_RECOGNISED = "Command not recognised.";

    final Store store;
    /** http://127.0.0.1:PORT of this server. */
    final String baseUrl;
    /** Chunked uploads in progress, by file. */
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();

    Gwp(Store store, String baseUrl) {
        this.store = store;
        this.baseUrl = baseUrl;
    }

    String servicePoint() {
        return baseUrl + "/gwp1/GWPService.asmx";
    }

    String gmsServicePoint() {
        return baseUrl + "/gms1/GMService.asmx";
    }

    synchronized String execute(String object, String command, String params) {
        try {
            switch (object + "/" + command) {
                case "CLIENT/GET_SERVICE_POINT": return getServicePoint(params);
                case "ios_CLIENT/DO_NOT_AUTHENTICATE_AND_GET_DETAILS": return doNotAuthenticate(params);
                case "ios_CLIENT/AUTHENTICATE_AND_GET_DETAILS_WITH_CLOUD_SETTINGS": return authenticate(params);
                case "CONFIG/GET_ACCOUNT_DETAILS": return accountDetails(params);
                case "ios_CLIENT/GET_STANDARD_EMAIL_TEMPLATES": return gwp(true, "", "");
                case "ios_AD/AUTH": return thirdPartyAuth(params, "1", "ad.login", "LDAP not configured in the hybrid appliance");
                case "ios_OKTA/AUTH": return thirdPartyAuth(params, "2", "okta.login", "Okta not configured in the hybrid appliance");
                case "ios_CLIENT/YOTI_PROFILE_DETAILS": return yoti(params);
                case "CLIENT/REGISTER_ME": return registerMe(params);
                case "CLIENT/GETT": return gwp(true, "", Store.now("yyyy-MM-dd HH:mm:ss"));
                case "CLIENT/REPORT_EXCEPTION": return reportException(params);
                case "ios_CLIENT/SEND_LOGS": return sendLogs(params);
                case "ios_MAIL/UPDATE_EMAIL_SERVER_CREDENTIALS": return mailCredentials(params);
                case "KEYS/GET_ENCRYPTION_KEYS": return encryptionKeys(params);
                case "KEYS/GET_NEW_ENCRYPTION_KEYS": return newEncryptionKeys(params);
                case "GSS/UPLOAD_GSS_FILE": return uploadGss(params);
                case "ADDONS/NOTIFICATION_CONFIRMATION": return notification(params);
                case "GSS/RMS_GET_STATUS": return rmsStatus(params);
                case "GSS/RMS_SEND_REQUEST": return rmsRequest(params);
                case "ios_AUDIT/LOG": return audit(params);
                case "ios_CLIENT/GET_MAILDATA_FOLDER_INDEXES": return mailList(params);
                case "ios_GSS/GET_FILE_INFO": return fileInfo(params);
                case "ios_GSS/DOWNLOAD_FILE": return downloadFile(params);
                case "ios_GSS/REVOKE_GET_STATUS": return revokeStatus(params);
                case "CLIENT/REVOKE_EMAIL": return revokeEmail(params);
                case "CLIENT/DELETE_EMAIL": return deleteEmail(params);
                case "CLIENT/AUTHENTICATE_USER_ACCOUNT_AND_GET_AWS_DETAILS": return awsDetails(params);
                case "CLIENT/PAIR_DEVICE": return pairDevice(params);
                case "ios_CLIENT/IS_PAIRED": return isPaired(params);
                case "ios_CLIENT/SEND_OTP_ON_MOBILE_FOR_LOGIN": return sendOtp(params);
                case "ios_CLIENT/VALIDATE_OTP": return validateOtp(params);
                case "SECURESIGNDOCUMENT/LIST_DOCUMENTS_TO_BE_SIGNED": return signList(params);
                case "SECURESIGNDOCUMENT/GET_DOCUMENT": return signGet(params);
                case "SECURESIGNDOCUMENT/PUT_DOCUMENT": return signPut(params);
                case "ios_TOOLS/SAVE_WET_SIGN_FOR_IDENTITY": return wetSignSave(params);
                case "ios_TOOLS/GET_WET_SIGN_FOR_IDENTITY": return wetSignGet(params);
                default:
                    store.log("unknown command " + object + "/" + command);
                    return gwp(false, NOT_RECOGNISED, "");
            }
        } catch (Exception e) {
            store.log(object + "/" + command + " failed: " + e);
            return gwp(false, "Server error: " + e.getMessage(), "");
        }
    }

    // ---- reply and request helpers

    /** &lt;gwp&gt;&lt;result/&gt;&lt;message/&gt;&lt;data/&gt;&lt;/gwp&gt;; data is XML (null leaves it out). */
    static String gwp(boolean result, String message, String dataXml) {
        return "<gwp><result>" + result + "</result><message>" + esc(message) + "</message>"
                + (dataXml == null ? "" : "<data>" + dataXml + "</data>") + "</gwp>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    /** Text of the first element with that name, or null. */
    static String t(Document d, String tag) {
        NodeList n = d.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : n.item(0).getTextContent();
    }

    static Document xml(String s) throws Exception {
        return Gxk.parse(s);
    }

    /** "P{…}": &lt;parameters&gt;Base64(AES(inner XML))&lt;/parameters&gt;. */
    static Document wrapped(String params, String key) throws Exception {
        return raw(xml(params).getDocumentElement().getTextContent(), key);
    }

    /** The whole parameter is Base64(AES(XML)). */
    static Document raw(String b64, String key) throws Exception {
        String inner = Crypto.aesFromB64(b64, key);
        if (inner == null) {
            throw new IllegalArgumentException("parameters do not decrypt");
        }
        return xml(inner);
    }

    /** Text of an element whose value is Base64(AES(text, key)). */
    static String dec(Document d, String tag, String key) {
        return Crypto.aesFromB64(t(d, tag), key);
    }

    static byte[] gunzip(byte[] data) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(out)) {
            g.write(data);
        }
        return out.toByteArray();
    }

    private Properties active(String email) {
        Properties id = store.identity(email);
        return id != null && "Active".equals(id.getProperty("status")) ? id : null;
    }

    // ---- service point

    private String getServicePoint(String params) throws Exception {
        String id = t(xml(params), "loginid");
        boolean known = store.identity(id) != null;
        return gwp(true, "", "<service_points><service_point>" + el("loginid", id)
                + el("sp", known ? servicePoint() : "NOT_REGISTERED")
                + el("gm_sp", known ? gmsServicePoint() : "NOT_REGISTERED") + "</service_point></service_points>");
    }

    // ---- identity

    /**
     * The identity XML KSecure.parseIdentity reads: the private key protected with the user's
     * password (Symm.AESEncrypt and the AESDecryptForSensi form), settings, cloud details.
     * Addresses that are not active go to the unregistered list.
     */
    String identityXml(String userId) {
        Properties id = store.identity(userId);
        StringBuilder x = new StringBuilder("<x>");
        if (id == null || !"Active".equals(id.getProperty("status"))) {
            // 1 = invited or registered but not yet activated, 3 = not registered
            x.append("<login>").append(el("id", userId)).append("</login><emaillist></emaillist><unregisteredlist><email reason=\"")
                    .append(id == null ? "3" : "1").append("\">").append(esc(userId)).append("</email></unregisteredlist></x>");
            return x.toString();
        }
        Properties cfg = store.config();
        String email = id.getProperty("email");
        x.append("<login>").append(el("id", id.getProperty("login"))).append("<password></password></login>");
        x.append("<emaillist><email>").append(el("id", email)).append("<key>")
                .append(el("decryptionkeybysymmios", id.getProperty("privEnc")))
                .append(el("decryptionkeybysymmiossensi", id.getProperty("privEncSensi")))
                .append(el("status", "Active")).append(el("mode", "email")).append(el("key_type", "0"))
                .append(el("keymode", "")).append(el("validfrom", "")).append(el("validto", ""))
                .append(el("modified", id.getProperty("modified")))
                .append(el("addons_allow_notifications", "true"));
        String twofaType = id.getProperty("twofa.type");
        if (twofaType != null) {
            String blob = "<x><type>" + twofaType + "</type><mobno>" + esc(id.getProperty("twofa.mobno", "")) + "</mobno></x>";
            x.append(el("twofa", Crypto.aesToB64(blob, KEY_TWOFA)));
        }
        if (id.getProperty("mail.lid") != null) {
            x.append("<gwa><account>").append(el("type", "0")).append(el("lid", id.getProperty("mail.lid")))
                    .append(el("secured_email_account_password", id.getProperty("mail.password")))
                    .append(el("exchangeurl", "")).append(el("server", cfg.getProperty("mail.host", "")))
                    .append(el("smtpserver", cfg.getProperty("mail.host", ""))).append(el("port", cfg.getProperty("imap.port", "")))
                    .append(el("smtpport", cfg.getProperty("smtp.port", ""))).append(el("ssl", "false"))
                    .append(el("tls", "false")).append(el("smtpissecured", "false")).append("</account></gwa>");
        }
        x.append("</key><telnobex_config>").append(el("login_timeout_on_clients_in_mins", "30"))
                .append(el("digital_sign", id.getProperty("digital_sign", "false")))
                .append(el("digital_sign_subject_prefix", Crypto.b64("[Digitally Signed] ".getBytes(StandardCharsets.UTF_8))))
                .append(el("signed_body_text", Crypto.aesToB64("This email has been digitally signed by " + email + ".", KEY_MAILDATA)))
                .append(el("store_email_to_gss_folder", "true")).append(el("gss_sync_enabled", id.getProperty("gss_sync_enabled", "true")))
                .append("<templates>").append(el("html", "<p>This email has been secured.</p>"))
                .append(el("text", "This email has been secured.")).append("</templates>")
                .append(el("auth_mode", id.getProperty("auth_mode", "0")))
                .append("<clouddetails>").append(el("mode", id.getProperty("store_mode", "appliance")))
                .append(el("privategsskeyvalueref", id.getProperty("ref")))
                .append(el("region", cfg.getProperty("s3.region", ""))).append(el("bucket", cfg.getProperty("s3.bucket", "")))
                .append(el("awslid", Crypto.aesToB64(cfg.getProperty("s3.accessKey", ""), KEY_CLIENT)))
                .append(el("awsp", Crypto.aesToB64(cfg.getProperty("s3.secretKey", ""), KEY_CLIENT)))
                .append("</clouddetails></telnobex_config></email></emaillist><unregisteredlist></unregisteredlist></x>");
        return x.toString();
    }

    /** DO_NOT_AUTHENTICATE_AND_GET_DETAILS: the identity without a password check; the private key in it needs the password anyway. */
    private String doNotAuthenticate(String params) throws Exception {
        String userId = t(xml(params), "userid");
        return gwp(true, "", "<gwp>" + el("response", Crypto.aesToB64(identityXml(userId), KEY_IDENTITY)) + "</gwp>");
    }

    private boolean passwordOk(Properties id, String password) {
        return id != null && password != null && password.equals(id.getProperty("password"));
    }

    /** The AUTHENTICATE_AND_GET_DETAILS_WITH_CLOUD_SETTINGS reply: a random name N, token = AES(K, N), response = AES(xml, K) with a random K. */
    private static String tokenReply(String xmlText) {
        String name = Crypto.randomString(16);
        String key = Crypto.randomString(20);
        return gwp(true, "", el("name", name) + el("token", Crypto.aesToB64(key, name)) + el("response", Crypto.aesToB64(xmlText, key)));
    }

    private String authenticate(String params) throws Exception {
        Document d = xml(params);
        String userId = t(d, "userid");
        if (!passwordOk(active(userId), dec(d, "password", KEY_IDENTITY))) {
            return gwp(false, "Invalid user id or password.", "");
        }
        return tokenReply(identityXml(userId));
    }

    private String accountDetails(String params) throws Exception {
        Document d = xml(params);
        String userId = t(d, "userid");
        if (!passwordOk(active(userId), dec(d, "password", KEY_ACCOUNT))) {
            return gwp(false, "Invalid user id or password.", "");
        }
        return gwp(true, "", identityXml(userId));
    }

    // ---- third-party sign-in stand-ins

    /** AD / OKTA: the login must be the one set on an account of that auth mode, the password the account's. */
    private String thirdPartyAuth(String params, String authMode, String loginSetting, String notConfigured) throws Exception {
        Document d = wrapped(params, KEY_CLIENT);
        String login = dec(d, "l", KEY_AUTH);
        String password = dec(d, "p", KEY_AUTH);
        boolean configured = false;
        for (Properties id : store.identities()) {
            if (!authMode.equals(id.getProperty("auth_mode")) || !"Active".equals(id.getProperty("status"))) {
                continue;
            }
            configured = true;
            if (login != null && login.equalsIgnoreCase(id.getProperty(loginSetting, "")) && passwordOk(id, password)) {
                String email = Crypto.aesToB64(id.getProperty("email"), KEY_CLIENT);
                byte[] gp = Crypto.aesEncrypt(id.getProperty("password").getBytes(StandardCharsets.UTF_8), email + Crypto.sha512(email));
                store.log("sign-in " + loginSetting + " " + login + " -> " + id.getProperty("email"));
                return gwp(true, "", "<addata>" + el("email", email) + el("gp", Crypto.b64(gp)) + "</addata>");
            }
        }
        return gwp(false, configured ? "Invalid user name or password." : notConfigured, "");
    }

    /** Yoti: the token must be the Yoti id set on the account. */
    private String yoti(String params) throws Exception {
        Document d = raw(params, KEY_CLIENT);
        String token = t(d, "token");
        String email = t(d, "emailid");
        Properties id = active(email);
        if (id == null) {
            return gwp(false, "User not found.", "");
        }
        String yotiId = id.getProperty("yoti.id");
        if (yotiId == null) {
            return gwp(true, "", "<gwp_data>" + el("emailid", id.getProperty("email")) + el("pwd", "") + el("yotiid", token) + "</gwp_data>");
        }
        if (!yotiId.equals(token)) {
            return gwp(false, "Yoti profile does not match this account.", "");
        }
        return gwp(true, "", "<gwp_data>" + el("emailid", id.getProperty("email"))
                + el("pwd", Crypto.aesToB64(id.getProperty("password"), yotiId)) + el("yotiid", yotiId) + "</gwp_data>");
    }

    // ---- registration, server time, exception reports, logs, mail credentials

    /** Records the registration; the account is activated with a password outside the app (Admin). */
    private String registerMe(String params) throws Exception {
        String email = t(wrapped(params, KEY_CLIENT), "identity_email");
        if (email == null || !email.contains("@")) {
            return gwp(false, "Invalid e-mail address.", "2");
        }
        Properties id = store.identity(email);
        if (id != null && "Active".equals(id.getProperty("status"))) {
            return gwp(false, "'" + email + "' is already registered.", "1");
        }
        if (id == null) {
            id = store.newIdentity(email);
            store.saveIdentity(id);
        }
        store.append("registrations.log", Store.now("yyyy-MM-dd HH:mm:ss") + " " + email);
        store.log("registration request " + email);
        return gwp(true, "", "0");
    }

    private String reportException(String params) throws Exception {
        Document d = wrapped(params, KEY_CLIENT);
        store.append("exceptions.log", Store.now("yyyy-MM-dd HH:mm:ss") + " [" + t(d, "platform") + "] [" + t(d, "sitename") + "] "
                + String.valueOf(t(d, "exception")).replace("\n", "\\n"));
        return gwp(true, "", "");
    }

    private String sendLogs(String params) throws Exception {
        Document d = xml(params);
        String sender = t(d, "sendersemail");
        byte[] log = gunzip(Crypto.unb64(t(d, "logdata")));
        String text = "From: " + sender + "\nInfo: " + t(d, "additionalinfo") + "\n\n" + new String(log, StandardCharsets.UTF_8);
        store.write(store.file("logs/" + Store.name(String.valueOf(sender)) + "-" + System.currentTimeMillis() + ".txt"), text.getBytes(StandardCharsets.UTF_8));
        return gwp(true, "ok", "");
    }

    /** UPDATE_EMAIL_SERVER_CREDENTIALS (GMS): keeps the mail login and the secured mail password for the identity's gwa. */
    private String mailCredentials(String params) throws Exception {
        Document d = xml(params);
        Properties id = active(t(d, "email_address"));
        if (id == null || !id.getProperty("login").equalsIgnoreCase(String.valueOf(t(d, "telnobex_login_id")))) {
            return gms(false, "Identity not found for this account.");
        }
        String gxPassword = dec(d, "telnobex_secure_pwd", KEY_GMS_PWD);
        String secured = t(d, "email_server_secured_password");
        if (gxPassword == null || Crypto.aesFromB64(secured, gxPassword) == null) {
            return gms(false, "");
        }
        id.setProperty("mail.lid", t(d, "email_server_user_id"));
        id.setProperty("mail.password", secured.replaceAll("\\s", ""));
        store.saveIdentity(id);
        return gms(true, "");
    }

    static String gms(boolean result, String message) {
        return "<gms><result>" + result + "</result><message>" + esc(message) + "</message></gms>";
    }

    // ---- public keys and invitations

    private String keyXml(String email, String status, Properties id) {
        if (id == null) {
            return "<key>" + el("email", email) + el("status", "nokey") + "</key>";
        }
        String pub = id.getProperty("public");
        return "<key>" + el("email", id.getProperty("email")) + el("status", status) + el("mode", "email")
                + el("modifieddate", id.getProperty("modified")) + el("type", "email") + el("keymode", "")
                + el("gwa", baseUrl) + "<keydata><RSAKeyValue>" + el("Modulus", Crypto.xmlPart(pub, "Modulus"))
                + el("Exponent", Crypto.xmlPart(pub, "Exponent")) + "</RSAKeyValue></keydata></key>";
    }

    /** "a@x,null;b@y,DATE;" → [email, date] pairs. */
    private static List<String[]> pairs(String list) {
        List<String[]> out = new ArrayList<>();
        for (String pair : String.valueOf(list).split(";")) {
            int comma = pair.lastIndexOf(',');
            if (comma > 0) {
                out.add(new String[]{pair.substring(0, comma).trim(), pair.substring(comma + 1).trim()});
            } else if (!pair.trim().isEmpty()) {
                out.add(new String[]{pair.trim(), "null"});
            }
        }
        return out;
    }

    private String encryptionKeys(String params) throws Exception {
        StringBuilder keys = new StringBuilder("<keys>");
        for (String[] p : pairs(t(xml(params), "strEmailAddressDatePair"))) {
            Properties id = store.identity(p[0]);
            String status = id == null ? null : "null".equals(p[1]) ? "new" : p[1].equals(id.getProperty("modified")) ? "nochange" : "changed";
            keys.append(keyXml(p[0], status, id));
        }
        return gwp(true, "ok", keys.append("</keys>").toString());
    }

    /** Invites: an address with no identity gets a pending one with a new key pair. */
    private String newEncryptionKeys(String params) throws Exception {
        Document d = xml(params);
        String inviter = t(d, "strInviteEmail");
        if (active(inviter) == null) {
            return gwp(false, "Inviting identity '" + inviter + "' not found.", "");
        }
        List<String[]> list = pairs(t(d, "strEmailAddressDatePair"));
        List<String> notAllowed = new ArrayList<>();
        for (String[] p : list) {
            if (!p[0].contains("@")) {
                notAllowed.add(p[0]);
            }
        }
        if (!notAllowed.isEmpty()) {
            return "<gwp><result>true</result><message>ok</message><data><keys><invitationsnotallowed>"
                    + esc(String.join(";", notAllowed)) + "</invitationsnotallowed></keys></data></gwp>";
        }
        StringBuilder keys = new StringBuilder("<keys>");
        for (String[] p : list) {
            Properties id = store.identity(p[0]);
            if (id == null) {
                id = store.newIdentity(p[0]);
                id.setProperty("invitedBy", inviter);
                store.saveIdentity(id);
                store.log("invitation " + p[0] + " by " + inviter);
            }
            keys.append(keyXml(p[0], "new", id));
        }
        return gwp(true, "ok", keys.append("</keys>").toString());
    }

    // ---- mail upload and the mail store

    private File mailFile(String from, String gxkid, String ext) {
        return store.file("mails/" + Store.name(from) + "/" + Store.name(gxkid) + ext);
    }

    /** Every stored mail: [gxkid, properties]. */
    private List<Object[]> mails() {
        List<Object[]> list = new ArrayList<>();
        File[] senders = new File(store.dir, "mails").listFiles();
        if (senders != null) {
            for (File s : senders) {
                File[] files = s.listFiles((dir, n) -> n.endsWith(".properties"));
                for (File f : files == null ? new File[0] : files) {
                    list.add(new Object[]{f.getName().substring(0, f.getName().length() - 11), Store.load(f)});
                }
            }
        }
        return list;
    }

    /** Appends a chunk to the upload for that name; the whole file once lp is True, else null. */
    private byte[] chunk(String upload, byte[] data, String lp) {
        ByteArrayOutputStream buffer = uploads.get(upload);
        if (buffer == null || (data.length >= 5 && "#GSS#".equals(new String(data, 0, 5, StandardCharsets.US_ASCII)))) {
            buffer = new ByteArrayOutputStream();
            uploads.put(upload, buffer);
        }
        buffer.writeBytes(data);
        if (!"True".equalsIgnoreCase(String.valueOf(lp).trim())) {
            return null;
        }
        uploads.remove(upload);
        return buffer.toByteArray();
    }

    private String uploadGss(String params) throws Exception {
        Document d = xml(params);
        String key = KEY_CLIENT;
        String fn = dec(d, "fn", key);
        if (fn == null) {
            key = KEY_UPLOAD_RETRY;
            fn = dec(d, "fn", key);
        }
        if (fn == null) {
            return gwp(false, "Invalid file name.", "1");
        }
        String path = fn.startsWith("/") ? fn.substring(1) : fn;
        int slash = path.lastIndexOf('/');
        String uploader = path.substring(0, Math.max(slash, 0));
        Properties id = active(uploader);
        if (id == null || !id.getProperty("ref").equals(t(d, "ref"))) {
            return gwp(false, "Invalid storage reference.", "5");
        }
        byte[] whole = chunk(fn, gunzip(Crypto.unb64(t(d, "d"))), t(d, "lp"));
        if (whole == null) {
            return gwp(true, "", "");
        }
        String gxkid = path.substring(slash + 1).replaceAll("\\.gxk$", "");
        Gxk.Header h = Gxk.readHeader(whole);
        String from = h.owner.isEmpty() ? uploader : h.owner;
        Properties mail = mailRecord(from, h, System.currentTimeMillis());
        mail.setProperty("m", String.valueOf(dec(d, "m", key)));
        store.write(mailFile(from, gxkid, ".gxk"), whole);
        putInShare(path, whole);
        Store.save(mailFile(from, gxkid, ".properties"), mail);
        store.log("mail " + gxkid + " from " + from + " to " + mail.getProperty("recpts"));
        return gwp(true, "", "");
    }

    /**
     * The secure share is the S3 bucket the identities are handed (STATE/s3, served by s3proxy):
     * a file saved to the appliance is kept there under the same name, EMAIL/FILE, so the app's
     * share browser lists it. Without a local S3 (server run alone) nothing is kept. The app's S3
     * client (aws-android-sdk 2.6.31) percent-encodes a key twice on the wire and s3proxy decodes
     * it once, so what the app names EMAIL/FILE is held as the encoded form (@ as %40).
     */
    private void putInShare(String key, byte[] data) throws Exception {
        String bucket = store.config().getProperty("s3.bucket");
        if (bucket == null) {
            return;
        }
        StringBuilder held = new StringBuilder();
        for (String part : key.split("/", -1)) {
            held.append(held.length() == 0 ? "" : "/").append(java.net.URLEncoder.encode(part, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
        }
        key = held.toString();
        Properties p = new Properties();
        p.setProperty("jclouds.filesystem.basedir", new File(store.dir, "s3").getAbsolutePath());
        try (BlobStoreContext c = ContextBuilder.newBuilder("filesystem").overrides(p).build(BlobStoreContext.class)) {
            BlobStore blobs = c.getBlobStore();
            blobs.putBlob(bucket, blobs.blobBuilder(key).payload(data).contentLength(data.length).build());
        }
    }

    // ---- notifications, RMS, audit

    private String notification(String params) throws Exception {
        Document d = xml(params);
        String to = t(d, "notification_to_email_identity");
        if (store.identity(to) == null) {
            return gwp(false, "Identity '" + to + "' not found.", "");
        }
        store.append("notifications.log", t(d, "notification_datetime") + " " + t(d, "event") + " to=" + to
                + " from=" + t(d, "notification_from_email_identity") + " ref=" + t(d, "refid") + " " + t(d, "details"));
        return gwp(true, "", "");
    }

    private static final String[] RMS_FIELDS = {"requester", "requestid", "gxkid", "emails", "reasonforrequest",
            "status", "reasonfordeny", "created", "modified", "sender"};

    private String rmsStatus(String params) throws Exception {
        Document d = xml(params);
        String gxkid = dec(d, "gxkid", KEY_SERVER_PARAM);
        String requestId = dec(d, "requestid", KEY_SERVER_PARAM);
        String sender = dec(d, "sender", KEY_SERVER_PARAM);
        String requester = dec(d, "requester", KEY_SERVER_PARAM);
        StringBuilder data = new StringBuilder("<gwp_data>");
        File[] files = new File(store.dir, "rms").listFiles();
        Arrays.sort(files == null ? new File[0] : files);
        for (File f : files == null ? new File[0] : files) {
            Properties r = Store.load(f);
            if (!r.getProperty("gxkid").equalsIgnoreCase(String.valueOf(gxkid))
                    || (sender != null && !r.getProperty("sender").equalsIgnoreCase(sender))
                    || (requestId != null && !r.getProperty("requestid").equals(requestId))
                    || (requester != null && !r.getProperty("requester").equalsIgnoreCase(requester))) {
                continue;
            }
            data.append("<request>");
            for (String field : RMS_FIELDS) {
                data.append(el(field, r.getProperty(field, "")));
            }
            data.append("</request>");
        }
        return gwp(true, "", data.append("</gwp_data>").toString());
    }

    private String rmsRequest(String params) throws Exception {
        Document d = xml(params);
        Properties r = new Properties();
        for (String field : new String[]{"gxkid", "emails", "requester", "reasonforrequest", "sender", "subject", "senton"}) {
            String value = dec(d, field, KEY_SERVER_PARAM);
            if (value == null) {
                return gwp(false, "Invalid request.", "");
            }
            r.setProperty(field, value);
        }
        String requestId = Store.now("yyyyMMddHHmmssSSS") + Crypto.randomString(4);
        String now = Store.now("yyyy-MM-dd HH:mm:ss");
        r.setProperty("requestid", requestId);
        r.setProperty("status", "Requested");
        r.setProperty("reasonfordeny", "");
        r.setProperty("created", now);
        r.setProperty("modified", now);
        Store.save(store.file("rms/" + Store.name(requestId) + ".properties"), r);
        store.log("RMS request " + requestId + " by " + r.getProperty("requester") + " for " + r.getProperty("gxkid"));
        return gwp(true, "", requestId);
    }

    private String audit(String params) throws Exception {
        Document d = wrapped(params, KEY_AUDIT);
        store.append("audit.log", t(d, "DATETIME") + " " + t(d, "ACTION") + " user=" + t(d, "LOGGEDINUSER") + " owner="
                + t(d, "OWNERIDENTITY") + " object=" + t(d, "SECUREDOBJECT") + " recipients=" + t(d, "RECIPIENTS")
                + " details=" + String.valueOf(t(d, "DETAILS")).replace("\n", " "));
        return gwp(true, "", "");
    }

    // ---- mail list, download, revoke, delete

    /** A mail's record in the store: sender, the other users of its header as recipients, subject, time. */
    private static Properties mailRecord(String from, Gxk.Header h, long time) {
        List<String> recipients = new ArrayList<>();
        for (String u : h.users) {
            if (!u.equalsIgnoreCase(from)) {
                recipients.add(u);
            }
        }
        Properties mail = new Properties();
        mail.setProperty("from", from);
        mail.setProperty("recpts", String.join(";", recipients));
        mail.setProperty("sub", h.subject);
        mail.setProperty("time", String.valueOf(time));
        mail.setProperty("revoked", "false");
        return mail;
    }

    /**
     * Senders in cloud mode keep the sent copy in S3 themselves, as SENDER/Emails/GXKID.gxk in the
     * bucket; such a file joins the mail store (header read as for an upload) as type cloud, so
     * the lists show it and the app downloads it from S3.
     */
    private void indexCloudMails() throws Exception {
        String bucket = store.config().getProperty("s3.bucket");
        if (bucket == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("jclouds.filesystem.basedir", new File(store.dir, "s3").getAbsolutePath());
        try (BlobStoreContext c = ContextBuilder.newBuilder("filesystem").overrides(p).build(BlobStoreContext.class)) {
            BlobStore blobs = c.getBlobStore();
            if (!blobs.containerExists(bucket)) {
                return;
            }
            for (org.jclouds.blobstore.domain.StorageMetadata m : blobs.list(bucket, org.jclouds.blobstore.options.ListContainerOptions.Builder.recursive())) {
                // the filesystem store lists names with '@' as %40
                String[] key = java.net.URLDecoder.decode(m.getName(), "UTF-8").split("/");
                if (key.length != 3 || !"Emails".equals(key[1]) || !key[2].endsWith(".gxk")) {
                    continue;
                }
                String gxkid = key[2].substring(0, key[2].length() - 4);
                if (mailFile(key[0], gxkid, ".properties").exists()) {
                    continue;
                }
                Gxk.Header h;
                try (java.io.InputStream in = blobs.getBlob(bucket, m.getName()).getPayload().openStream()) {
                    h = Gxk.readHeader(in.readAllBytes());
                } catch (Exception e) {
                    continue; // not a GXK: no mail
                }
                String from = key[0];
                Properties mail = mailRecord(from, h, m.getLastModified() == null ? System.currentTimeMillis() : m.getLastModified().getTime());
                mail.setProperty("type", "cloud");
                Store.save(mailFile(from, gxkid, ".properties"), mail);
                store.log("mail " + gxkid + " from " + from + " to " + mail.getProperty("recpts") + " (S3)");
            }
        }
    }

    private String mailList(String params) throws Exception {
        indexCloudMails();
        Document d = wrapped(params, KEY_MAILDATA);
        String user = t(d, "email");
        boolean inbox = "INBOX".equalsIgnoreCase(t(d, "folder"));
        int start = Math.max(1, Integer.parseInt(t(d, "start").trim()));
        int end = Integer.parseInt(t(d, "end").trim());
        List<Object[]> list = new ArrayList<>();
        for (Object[] m : mails()) {
            Properties p = (Properties) m[1];
            String deletedBy = ";" + p.getProperty(inbox ? "deleted.inbox" : "deleted.sent", "") + ";";
            boolean mine = inbox ? (";" + p.getProperty("recpts").toLowerCase() + ";").contains(";" + user.toLowerCase() + ";")
                    : p.getProperty("from").equalsIgnoreCase(user);
            if (mine && !deletedBy.contains(";" + user.toLowerCase() + ";")) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare(Long.parseLong(((Properties) b[1]).getProperty("time")), Long.parseLong(((Properties) a[1]).getProperty("time"))));
        StringBuilder rows = new StringBuilder("<gwp_data><rows>");
        for (int i = start; i <= end && i <= list.size(); i++) {
            String gxkid = (String) list.get(i - 1)[0];
            Properties p = (Properties) list.get(i - 1)[1];
            String row = "<email>" + el("gxkid", gxkid) + el("from", p.getProperty("from")) + el("recpts", p.getProperty("recpts"))
                    + el("dt", Store.format(new Date(Long.parseLong(p.getProperty("time"))), "dd/MM/yyyy HH:mm", TimeZone.getDefault()))
                    + el("sub", p.getProperty("sub")) + el("path", p.getProperty("from") + "/" + gxkid + ".gxk")
                    + el("type", p.getProperty("type", "appliance")) + el("revoked", p.getProperty("revoked")) + "</email>";
            rows.append("<row>").append(Crypto.aesToB64(row, KEY_CLIENT)).append("</row>");
        }
        return gwp(true, "", rows.append("</rows></gwp_data>").toString());
    }

    /** "FROM/GXKID.gxk" → the stored mail properties file, or null. */
    private File mailByName(String fn) {
        if (fn == null || fn.lastIndexOf('/') < 0) {
            return null;
        }
        String from = fn.substring(0, fn.lastIndexOf('/'));
        String gxkid = fn.substring(fn.lastIndexOf('/') + 1).replaceAll("\\.gxk$", "");
        File f = mailFile(from, gxkid, ".properties");
        return f.exists() ? f : null;
    }

    private String fileInfo(String params) throws Exception {
        Document d = xml(params);
        File f = mailByName(dec(d, "fn", KEY_MAILDATA));
        if (f == null) {
            return gwp(false, "File not found.", "");
        }
        if (Boolean.parseBoolean(Store.load(f).getProperty("revoked"))) {
            return gwp(false, "This email has been revoked by the sender.", "");
        }
        File gxk = new File(f.getPath().replaceAll("\\.properties$", ".gxk"));
        String info = "<FileInfo>" + el("Name", gxk.getName()) + el("Length", String.valueOf(gxk.length())) + "</FileInfo>";
        return gwp(true, "", el("info", Crypto.aesToB64(info, KEY_MAILDATA)));
    }

    private String downloadFile(String params) throws Exception {
        Document d = xml(params);
        File f = mailByName(dec(d, "fn", KEY_MAILDATA));
        if (f == null || Boolean.parseBoolean(Store.load(f).getProperty("revoked"))) {
            return gwp(false, f == null ? "File not found." : "This email has been revoked by the sender.", "");
        }
        byte[] all = store.read(new File(f.getPath().replaceAll("\\.properties$", ".gxk")));
        int from = Integer.parseInt(dec(d, "sp", KEY_MAILDATA).trim());
        int size = Integer.parseInt(dec(d, "ds", KEY_MAILDATA).trim());
        if (from < 0 || from >= all.length) {
            return gwp(false, "Invalid position.", "");
        }
        byte[] part = Arrays.copyOfRange(all, from, Math.min(all.length, from + size));
        return gwp(true, "", el("f", Crypto.b64(gzip(part))));
    }

    private String revokeStatus(String params) throws Exception {
        Document d = xml(params);
        String gxkid = dec(d, "g", KEY_IDENTITY);
        String owner = dec(d, "e", KEY_IDENTITY);
        if (gxkid == null || gxkid.isEmpty() || owner == null) {
            return gwp(true, "", "0");
        }
        File f = mailFile(owner, gxkid, ".properties");
        if (!f.exists()) {
            return gwp(true, "", "0");
        }
        return gwp(true, "", Boolean.parseBoolean(Store.load(f).getProperty("revoked")) ? "2" : "1");
    }

    private String revokeEmail(String params) throws Exception {
        Document d = xml(params);
        String gxkid = dec(d, "g", KEY_MAILDATA);
        String sender = dec(d, "e", KEY_MAILDATA);
        if (!"revoke".equals(dec(d, "s", KEY_MAILDATA)) || gxkid == null || sender == null) {
            return gwp(false, "Invalid request.", "");
        }
        File f = mailFile(sender, gxkid, ".properties");
        if (!f.exists()) {
            return gwp(false, "Email not found.", "");
        }
        Properties p = Store.load(f);
        p.setProperty("revoked", "true");
        Store.save(f, p);
        store.log("mail " + gxkid + " revoked by " + sender);
        return gwp(true, "", gxkid);
    }

    private String deleteEmail(String params) throws Exception {
        Document d = wrapped(params, KEY_MAILDATA);
        String user = t(d, "email");
        boolean inbox = "INBOX".equalsIgnoreCase(t(d, "folder"));
        String gxkid = t(d, "gxkid");
        for (Object[] m : mails()) {
            Properties p = (Properties) m[1];
            boolean mine = inbox ? (";" + p.getProperty("recpts").toLowerCase() + ";").contains(";" + user.toLowerCase() + ";")
                    : p.getProperty("from").equalsIgnoreCase(user);
            if (mine && ((String) m[0]).equalsIgnoreCase(gxkid)) {
                String field = inbox ? "deleted.inbox" : "deleted.sent";
                String list = p.getProperty(field, "");
                p.setProperty(field, list.isEmpty() ? user.toLowerCase() : list + ";" + user.toLowerCase());
                Store.save(mailFile(p.getProperty("from"), gxkid, ".properties"), p);
                return gwp(true, "", gxkid);
            }
        }
        return gwp(false, "Email not found.", "");
    }

    // ---- AWS details of a shared folder

    private String awsDetails(String params) throws Exception {
        Document d = xml(params);
        String userId = t(d, "userid");
        if (!passwordOk(active(userId), dec(d, "password", KEY_IDENTITY))) {
            return gwp(false, "Invalid user id or password.", "");
        }
        String shared = dec(d, "email", KEY_IDENTITY);
        if (shared == null || active(shared.trim()) == null) {
            return gwp(false, "Shared identity not found.", "");
        }
        Properties cfg = store.config();
        return tokenReply("<x>" + el("bucket", cfg.getProperty("s3.bucket", "")) + el("region", cfg.getProperty("s3.region", ""))
                + el("awslid", Crypto.aesToB64(cfg.getProperty("s3.accessKey", ""), KEY_AWS_DETAILS))
                + el("awsp", Crypto.aesToB64(cfg.getProperty("s3.secretKey", ""), KEY_AWS_DETAILS)) + "</x>");
    }

    // ---- 2FA

    private File pairingDir(String lid) {
        return new File(store.dir, "pairing/" + Store.name(lid));
    }

    private String pairDevice(String params) throws Exception {
        Document d = raw(params, KEY_CLIENT);
        String lid = t(d, "lid");
        if (active(lid) == null) {
            return gwp(false, "User not found.", "");
        }
        Properties p = new Properties();
        for (String field : new String[]{"service", "lid", "secret", "devicename", "deviceid"}) {
            p.setProperty(field, String.valueOf(t(d, field)));
        }
        Store.save(new File(pairingDir(lid), Store.name(p.getProperty("deviceid")) + ".properties"), p);
        store.log("2FA device " + p.getProperty("devicename") + " paired for " + lid);
        return gwp(true, "", "1");
    }

    private String isPaired(String params) throws Exception {
        Document d = raw(params, KEY_CLIENT);
        File f = new File(pairingDir(t(d, "lid")), Store.name(String.valueOf(t(d, "deviceid"))) + ".properties");
        return gwp(true, "", f.exists() ? "1" : "0");
    }

    /** The SMS gateway stand-in: the code goes to sms/<lid>.txt, sms.log and the log. */
    private String sendOtp(String params) throws Exception {
        String lid = t(raw(params, KEY_CLIENT), "lid");
        Properties id = active(lid);
        if (id == null || id.getProperty("twofa.mobno", "").isEmpty()) {
            return gwp(false, "No mobile number for this account.", "");
        }
        String code = String.format("%06d", Crypto.RANDOM.nextInt(1000000));
        store.write(store.file("sms/" + Store.name(lid) + ".txt"), code.getBytes(StandardCharsets.UTF_8));
        store.append("sms.log", Store.now("yyyy-MM-dd HH:mm:ss") + " to " + id.getProperty("twofa.mobno") + " (" + lid + "): " + code);
        store.log("SMS to " + id.getProperty("twofa.mobno") + " (" + lid + "): one-time code " + code);
        return gwp(true, "", "");
    }

    private String validateOtp(String params) throws Exception {
        Document d = raw(params, KEY_CLIENT);
        String lid = t(d, "lid");
        String otp = String.valueOf(t(d, "OTP")).trim();
        if (active(lid) == null) {
            return gwp(false, "User not found.", "");
        }
        boolean matched = false;
        if ("sms".equalsIgnoreCase(t(d, "pairtype"))) {
            File f = store.file("sms/" + Store.name(lid) + ".txt");
            matched = f.exists() && new String(store.read(f), StandardCharsets.UTF_8).equals(otp);
            if (matched) {
                f.delete();
            }
        } else {
            long now = System.currentTimeMillis() / 1000;
            File[] devices = pairingDir(lid).listFiles();
            for (File f : devices == null ? new File[0] : devices) {
                String secret = Store.load(f).getProperty("secret");
                // this step or the one before, for a code read just before the step changed
                matched |= Crypto.totp(secret, now).equals(otp) || Crypto.totp(secret, now - 30).equals(otp);
            }
        }
        return gwp(true, "", el("otpmatched", String.valueOf(matched)));
    }

    // ---- Secure Sign

    private File signFile(String ref, String ext) {
        return store.file("securesign/" + Store.name(ref) + ext);
    }

    private String signList(String params) throws Exception {
        String me = t(xml(params), "lid");
        StringBuilder docs = new StringBuilder("<gwp_data><securedocument>");
        File[] files = new File(store.dir, "securesign").listFiles((dir, n) -> n.endsWith(".properties"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File f : files == null ? new File[0] : files) {
            Properties p = Store.load(f);
            List<String> signatories = Arrays.asList(p.getProperty("signatories").split(";"));
            List<String> signed = Arrays.asList(p.getProperty("signed", "").toLowerCase().split(";"));
            boolean mine = p.getProperty("owner").equalsIgnoreCase(me);
            for (String s : signatories) {
                mine |= s.equalsIgnoreCase(me);
            }
            if (!mine) {
                continue;
            }
            docs.append("<document>").append(el("docsubject", p.getProperty("subject"))).append(el("docname", p.getProperty("docname")))
                    .append(el("docowner", p.getProperty("owner"))).append(el("creationdate", p.getProperty("created")))
                    .append(el("signtype", "1")).append(el("docstatus", p.getProperty("status")))
                    .append(el("docreference", p.getProperty("ref"))).append(el("docfilename", p.getProperty("docname")))
                    .append("<signatories>");
            for (int i = 0; i < signatories.size(); i++) {
                docs.append("<signatory>").append(el("signatoryname", signatories.get(i))).append(el("signatoryorder", String.valueOf(i + 1)))
                        .append(el("hassigned", String.valueOf(signed.contains(signatories.get(i).toLowerCase())))).append("</signatory>");
            }
            docs.append("</signatories></document>");
        }
        return gwp(true, "", docs.append("</securedocument></gwp_data>").toString());
    }

    private Properties signDoc(String ref, String owner) {
        File f = signFile(String.valueOf(ref), ".properties");
        if (!f.exists()) {
            return null;
        }
        Properties p = Store.load(f);
        return p.getProperty("owner").equalsIgnoreCase(String.valueOf(owner)) ? p : null;
    }

    private String signGet(String params) throws Exception {
        Document d = xml(params);
        Properties p = signDoc(t(d, "strref"), t(d, "lid"));
        if (p == null) {
            return gwp(false, "Document not found.", null);
        }
        return gwp(true, "", Crypto.b64(store.read(signFile(p.getProperty("ref"), ".gxk"))));
    }

    /** A signed copy replaces the document; it is counted for the first signatory in order who has not signed. */
    private String signPut(String params) throws Exception {
        Document d = xml(params);
        String ref = t(d, "referenceno");
        Properties p = signDoc(ref, t(d, "lid"));
        if (p == null || !(ref + ".gxk").equals(dec(d, "fn", KEY_SERVER_PARAM))) {
            return gwp(false, "Document not found.", "");
        }
        byte[] whole = chunk("sign:" + ref, gunzip(Crypto.unb64(t(d, "d"))), t(d, "lp"));
        if (whole == null || whole.length == 0) {
            return gwp(true, "", "");
        }
        store.write(signFile(ref, ".gxk"), whole);
        List<String> signed = new ArrayList<>(Arrays.asList(p.getProperty("signed", "").split(";")));
        signed.remove("");
        String signer = null;
        for (String s : p.getProperty("signatories").split(";")) {
            if (signer == null && !signed.contains(s.toLowerCase())) {
                signer = s.toLowerCase();
            }
        }
        if (signer != null) {
            signed.add(signer);
        }
        p.setProperty("signed", String.join(";", signed));
        if (signed.size() >= p.getProperty("signatories").split(";").length) {
            p.setProperty("status", "Signed");
        }
        Store.save(signFile(ref, ".properties"), p);
        store.log("Secure Sign " + ref + " signed by " + signer);
        return gwp(true, "", "");
    }

    private String wetSignSave(String params) throws Exception {
        Document d = xml(params);
        String me = dec(d, "idn", KEY_MAILDATA);
        if (active(me) == null || dec(d, "fn", KEY_MAILDATA) == null) {
            return gwp(false, "Identity not found.", "");
        }
        byte[] whole = chunk("wet:" + me, gunzip(Crypto.unb64(t(d, "d"))), t(d, "lp"));
        if (whole != null && whole.length > 0) {
            store.write(store.file("wetsign/" + Store.name(me) + ".gxk"), whole);
        }
        return gwp(true, "", "");
    }

    private String wetSignGet(String params) throws Exception {
        String me = dec(xml(params), "idn", KEY_MAILDATA);
        File f = store.file("wetsign/" + Store.name(String.valueOf(me)) + ".gxk");
        if (!f.exists()) {
            return gwp(false, "No signature image found.", null);
        }
        return gwp(true, "", Crypto.b64(store.read(f)));
    }
}
