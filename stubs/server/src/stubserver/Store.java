/*
 * Stand-in for the vendor's server, state part: everything the server keeps,
 * as plain files in one folder (identities and settings as .properties, uploaded .gxk files, RMS
 * requests, Secure Sign documents, wet signatures, 2FA pairings, logs).
 *
 * Layout: server.properties (S3/SMTP settings handed out), identities/<email>.properties,
 * mails/<sender>/<gxkid>.gxk + .properties, rms/<id>.properties, securesign/<ref>.gxk + .properties,
 * wetsign/<email>.gxk, pairing/<lid>/<deviceid>.properties, sms/<lid>.txt (last one-time code),
 * registrations.log, audit.log, exceptions.log, notifications.log, sms.log, logs/, server.log.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

final class Store {

    final File dir;

    Store(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    File file(String path) {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        return f;
    }

    /** A file name for an e-mail address or id coming from a request (no path parts). */
    static String name(String s) {
        return s.trim().toLowerCase(Locale.ROOT).replace('/', '_').replace('\\', '_').replace("..", "_");
    }

    static Properties load(File f) {
        Properties p = new Properties();
        if (f.exists()) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    static void save(File f, Properties p) {
        f.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            p.store(w, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- settings the server hands out (S3, mail server)

    Properties config() {
        return load(file("server.properties"));
    }

    void saveConfig(Properties p) {
        save(file("server.properties"), p);
    }

    // ---- identities

    File identityFile(String email) {
        return file("identities/" + name(email) + ".properties");
    }

    /** The identity of that e-mail address, or null. */
    Properties identity(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        File f = identityFile(email);
        return f.exists() ? load(f) : null;
    }

    void saveIdentity(Properties p) {
        save(identityFile(p.getProperty("email")), p);
    }

    List<Properties> identities() {
        List<Properties> list = new ArrayList<>();
        File[] files = new File(dir, "identities").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".properties")) {
                    list.add(load(f));
                }
            }
        }
        return list;
    }

    /** A new identity with a fresh RSA-2048 key pair, not yet activated (status Pending). */
    Properties newIdentity(String email) {
        String[] keys = Crypto.newKeyPair();
        Properties p = new Properties();
        p.setProperty("email", email.trim());
        p.setProperty("login", email.trim());
        p.setProperty("status", "Pending");
        p.setProperty("public", keys[0]);
        p.setProperty("private", keys[1]);
        p.setProperty("modified", now("yyyy-MM-dd HH:mm:ss"));
        p.setProperty("ref", Crypto.randomString(32));
        return p;
    }

    // ---- files and logs

    byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void write(File f, byte[] data) {
        f.getParentFile().mkdirs();
        try (OutputStream o = Files.newOutputStream(f.toPath())) {
            o.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void append(String path, String text) {
        try {
            Files.write(file(path).toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A line in server.log, also printed to the error stream. */
    void log(String text) {
        String line = now("yyyy-MM-dd HH:mm:ss") + " " + text;
        System.err.println("[stubserver] " + line);
        append("server.log", line);
    }

    static String now(String pattern) {
        return format(new Date(), pattern, TimeZone.getTimeZone("UTC"));
    }

    static String format(Date d, String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(d);
    }
}
