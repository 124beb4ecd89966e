/*
 * Stand-in for the vendor's server, admin part: what the real service does
 * outside the app, on the stub server's state folder. Each is a static method (for tests) and a
 * subcommand:
 *
 *   create-account STATE EMAIL PASSWORD            activate an account (RSA-2048 pair, key protected with PASSWORD)
 *   set STATE EMAIL KEY VALUE                      identity setting: auth_mode (0/1/2), ad.login, okta.login,
 *                                                  yoti.id, digital_sign, store_mode (appliance/cloud),
 *                                                  gss_sync_enabled (true/false: secure share on)
 *   enable-2fa STATE EMAIL app|sms [MOBILE]        turn 2FA on; for app prints the QR text to scan
 *   secure-sign STATE OWNER SIGNER[,SIGNER…] PDF [SUBJECT]   a Secure Sign request; prints its reference
 *   rms-answer STATE REQUESTID grant|deny [REASON] the owner's answer to a forward/reply permission request
 *   publish-version STATE VERSION                  the app version the store listing (GET /listing) shows; 6.3.7.1 (the app's own) until set
 *
 * The server may be running: each call reads and writes the files directly.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class Admin {

    private Admin() {
    }

    /**
     * Activates the account of email with password: a new RSA-2048 key pair, or the one made when
     * the address was invited or registered; the private key is kept only protected with the
     * password, as the client decrypts it.
     */
    public static synchronized void createAccount(File stateDir, String email, String password) {
        Store store = new Store(stateDir);
        Properties id = store.identity(email);
        if (id != null && "Active".equals(id.getProperty("status"))) {
            throw new IllegalStateException("'" + email + "' already has an active account");
        }
        if (id == null) {
            id = store.newIdentity(email);
        }
        byte[] privateKey = id.getProperty("private").getBytes(StandardCharsets.UTF_8);
        id.setProperty("privEnc", Crypto.b64(Crypto.aesEncrypt(privateKey, password)));
        id.setProperty("privEncSensi", Crypto.b64(Crypto.aesEncryptSensi(privateKey, password)));
        id.remove("private");
        id.setProperty("password", password);
        id.setProperty("status", "Active");
        store.saveIdentity(id);
        store.log("account activated: " + email);
    }

    /** Sets one setting of an identity (see the class comment). */
    public static synchronized void set(File stateDir, String email, String key, String value) {
        Store store = new Store(stateDir);
        Properties id = existing(store, email);
        id.setProperty(key, value);
        store.saveIdentity(id);
    }

    /**
     * Turns 2FA on for the account. type "app": a new secret, and the QR text the app's 2FA screen
     * scans (Base64(Base64(AES(&lt;x&gt;&lt;e/&gt;&lt;s/&gt;&lt;/x&gt;, the QR key))) is returned; type "sms": the mobile
     * number the one-time codes go to, and "" is returned.
     */
    public static synchronized String enableTwoFactor(File stateDir, String email, String type, String mobile) {
        Store store = new Store(stateDir);
        Properties id = existing(store, email);
        id.setProperty("twofa.type", type);
        id.setProperty("twofa.mobno", mobile == null ? "" : mobile);
        String qr = "";
        if ("app".equals(type)) {
            String secret = Crypto.randomString(16);
            id.setProperty("twofa.secret", secret);
            String xml = "<x><e>" + Gwp.esc(id.getProperty("email")) + "</e><s>" + secret + "</s></x>";
            qr = Crypto.b64(Crypto.aesToB64(xml, Gwp.KEY_QR).getBytes(StandardCharsets.US_ASCII));
        }
        store.saveIdentity(id);
        return qr;
    }

    /**
     * A Secure Sign request: the PDF secured (client GXK format, v2.0) to the owner and the
     * signers, listed for them by LIST_DOCUMENTS_TO_BE_SIGNED. Returns the document reference.
     */
    public static synchronized String createSecureSignRequest(File stateDir, String owner, List<String> signers, File pdf, String subject) throws Exception {
        Store store = new Store(stateDir);
        Properties ownerId = existing(store, owner);
        List<String[]> users = new ArrayList<>();
        users.add(new String[]{ownerId.getProperty("email"), ownerId.getProperty("public")});
        List<String> names = new ArrayList<>();
        for (String s : signers) {
            Properties signer = existing(store, s.trim());
            names.add(signer.getProperty("email"));
            if (!signer.getProperty("email").equalsIgnoreCase(ownerId.getProperty("email"))) {
                users.add(new String[]{signer.getProperty("email"), signer.getProperty("public")});
            }
        }
        String ref = UUID.randomUUID().toString();
        byte[] gxk = Gxk.write(users, ownerId.getProperty("email"), ref, pdf.getName(), 3, Files.readAllBytes(pdf.toPath()));
        store.write(store.file("securesign/" + ref + ".gxk"), gxk);
        Properties doc = new Properties();
        doc.setProperty("ref", ref);
        doc.setProperty("owner", ownerId.getProperty("email"));
        doc.setProperty("subject", subject == null ? pdf.getName() : subject);
        doc.setProperty("docname", pdf.getName());
        doc.setProperty("created", Store.now("yyyy-MM-dd HH:mm:ss"));
        doc.setProperty("status", "Pending");
        doc.setProperty("signatories", String.join(";", names));
        doc.setProperty("signed", "");
        Store.save(store.file("securesign/" + ref + ".properties"), doc);
        store.log("Secure Sign request " + ref + " from " + owner + " for " + names);
        return ref;
    }

    /** The owner's answer to a forward/reply permission request: status Granted or Denied. */
    public static synchronized void answerRmsRequest(File stateDir, String requestId, boolean grant, String reason) {
        Store store = new Store(stateDir);
        File f = store.file("rms/" + Store.name(requestId) + ".properties");
        if (!f.exists()) {
            throw new IllegalArgumentException("no request " + requestId);
        }
        Properties r = Store.load(f);
        r.setProperty("status", grant ? "Granted" : "Denied");
        r.setProperty("reasonfordeny", grant || reason == null ? "" : reason);
        r.setProperty("modified", Store.now("yyyy-MM-dd HH:mm:ss"));
        Store.save(f, r);
    }

    /** The app version the store listing page shows. */
    public static synchronized void publishVersion(File stateDir, String version) {
        Store store = new Store(stateDir);
        Properties cfg = store.config();
        cfg.setProperty("listing.version", version);
        store.saveConfig(cfg);
    }

    private static Properties existing(Store store, String email) {
        Properties id = store.identity(email);
        if (id == null) {
            throw new IllegalArgumentException("no identity '" + email + "'");
        }
        return id;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Admin create-account STATE EMAIL PASSWORD | set STATE EMAIL KEY VALUE"
                    + " | enable-2fa STATE EMAIL app|sms [MOBILE] | secure-sign STATE OWNER SIGNER[,SIGNER...] PDF [SUBJECT]"
                    + " | rms-answer STATE REQUESTID grant|deny [REASON] | publish-version STATE VERSION");
            System.exit(2);
        }
        File state = new File(args[1]);
        switch (args[0]) {
            case "create-account":
                createAccount(state, args[2], args[3]);
                break;
            case "set":
                set(state, args[2], args[3], args[4]);
                break;
            case "enable-2fa":
                System.out.println(enableTwoFactor(state, args[2], args[3], args.length > 4 ? args[4] : ""));
                break;
            case "secure-sign":
                System.out.println(createSecureSignRequest(state, args[2], Arrays.asList(args[3].split(",")), new File(args[4]),
                        args.length > 5 ? args[5] : null));
                break;
            case "rms-answer":
                answerRmsRequest(state, args[2], "grant".equals(args[3]), args.length > 4 ? args[4] : null);
                break;
            case "publish-version":
                publishVersion(state, args[2]);
                break;
            default:
                System.err.println("unknown command " + args[0]);
                System.exit(2);
        }
    }
}
