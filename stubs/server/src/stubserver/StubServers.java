/*
 * Stand-in for the vendor's services, launcher: starts together on 127.0.0.1
 * the stub server (StubServer), a local S3 endpoint (s3proxy over a filesystem store in
 * STATE/s3, bucket "galaxkeyeu", whose credentials the identity replies hand out) and a local
 * mail server (GreenMail SMTP + IMAP, any login accepted), all on free ports.
 *
 *   in this JVM:    StubServers s = StubServers.start(stateDir); s.applySystemProperties(); … s.stop();
 *   child process:  StubServers s = StubServers.startProcess(stateDir); …  (same getters, stop() ends it)
 *   command line:   java -cp … stubserver.StubServers STATE_DIR
 *
 * The app reads the system properties telnobex.server (base URL of the stub server) and
 * telnobex.s3 (S3 endpoint). STATE_DIR/servers.properties holds those values and the mail ports
 * once everything is up.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class StubServers {

    /** The bucket the app's code names in places. */
    public static final String BUCKET = "galaxkeyeu";
    /** Region in the form the app matches (Regions name without '-'). */
    public static final String REGION = "EUWest1";

    private final File stateDir;
    private final Properties values;
    private StubServer server;
    private S3Proxy s3;
    private BlobStoreContext blobContext;
    private GreenMail mail;
    private Process process;

    private StubServers(File stateDir, Properties values) {
        this.stateDir = stateDir;
        this.values = values;
    }

    /** Starts the three servers in this JVM. */
    public static StubServers start(File stateDir) throws Exception {
        quietLogging();
        stateDir.mkdirs();
        Store store = new Store(stateDir);
        Properties cfg = store.config();
        if (cfg.getProperty("s3.accessKey") == null) {
            cfg.setProperty("s3.accessKey", Crypto.randomString(20));
            cfg.setProperty("s3.secretKey", Crypto.randomString(40));
        }
        StubServers s = new StubServers(stateDir, new Properties());
        try {
            Properties blobProps = new Properties();
            File s3Dir = new File(stateDir, "s3");
            s3Dir.mkdirs();
            blobProps.setProperty("jclouds.filesystem.basedir", s3Dir.getAbsolutePath());
            s.blobContext = ContextBuilder.newBuilder("filesystem").overrides(blobProps).build(BlobStoreContext.class);
            BlobStore blobStore = s.blobContext.getBlobStore();
            blobStore.createContainerInLocation(null, BUCKET);
            s.s3 = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, cfg.getProperty("s3.accessKey"), cfg.getProperty("s3.secretKey"))
                    // the app's folder markers are PutObjectRequest(bucket, key, "") = a website redirect header
                    .ignoreUnknownHeaders(true)
                    .build();
            s.s3.start();
            long until = System.currentTimeMillis() + 30000;
            while (!"STARTED".equals(s.s3.getState()) && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
            s.mail = new GreenMail(new ServerSetup[]{new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                    new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort()});
            s.mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            MailDataCommand.install();
            s.mail.start();

            cfg.setProperty("s3.endpoint", "http://127.0.0.1:" + s.s3.getPort());
            cfg.setProperty("s3.bucket", BUCKET);
            cfg.setProperty("s3.region", REGION);
            cfg.setProperty("mail.host", "127.0.0.1");
            cfg.setProperty("smtp.port", String.valueOf(s.mail.getSmtp().getPort()));
            cfg.setProperty("imap.port", String.valueOf(s.mail.getImap().getPort()));
            store.saveConfig(cfg);

            s.server = StubServer.start(stateDir, 0);
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        s.values.setProperty("telnobex.server", s.server.getBaseUrl());
        s.values.setProperty("telnobex.s3", cfg.getProperty("s3.endpoint"));
        s.values.setProperty("smtp.port", cfg.getProperty("smtp.port"));
        s.values.setProperty("imap.port", cfg.getProperty("imap.port"));
        File tmp = new File(stateDir, "servers.properties.tmp");
        Store.save(tmp, s.values);
        if (!tmp.renameTo(new File(stateDir, "servers.properties"))) {
            throw new IOException("cannot write " + new File(stateDir, "servers.properties"));
        }
        store.log("S3 endpoint " + cfg.getProperty("s3.endpoint") + " (bucket " + BUCKET + "), SMTP 127.0.0.1:"
                + cfg.getProperty("smtp.port") + ", IMAP 127.0.0.1:" + cfg.getProperty("imap.port"));
        return s;
    }

    /**
     * Starts the three servers in a child JVM (same class path), for callers whose class loader
     * should not load them (e.g. a Robolectric sandbox). The child ends with stop() or when this
     * JVM ends.
     */
    public static StubServers startProcess(File stateDir) throws Exception {
        stateDir.mkdirs();
        File ready = new File(stateDir, "servers.properties");
        ready.delete();
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), StubServers.class.getName(), stateDir.getAbsolutePath(), "--exit-with-parent");
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(stateDir, "servers.out")));
        Process p = pb.start();
        long until = System.currentTimeMillis() + 120000;
        while (!ready.exists()) {
            if (!p.isAlive() || System.currentTimeMillis() > until) {
                p.destroyForcibly();
                throw new IOException("stub servers did not start, see " + new File(stateDir, "servers.out"));
            }
            Thread.sleep(50);
        }
        StubServers s = new StubServers(stateDir, Store.load(ready));
        s.process = p;
        return s;
    }

    /** Base URL of the stub server, the value of telnobex.server. */
    public String getServerUrl() {
        return values.getProperty("telnobex.server");
    }

    /** The S3 endpoint, the value of telnobex.s3. */
    public String getS3Endpoint() {
        return values.getProperty("telnobex.s3");
    }

    public int getSmtpPort() {
        return Integer.parseInt(values.getProperty("smtp.port"));
    }

    public int getImapPort() {
        return Integer.parseInt(values.getProperty("imap.port"));
    }

    public File getStateDir() {
        return stateDir;
    }

    /** The mail server, to read what the app sent (null when started with startProcess). */
    public GreenMail getGreenMail() {
        return mail;
    }

    /** Sets telnobex.server and telnobex.s3 in this JVM. */
    public void applySystemProperties() {
        System.setProperty("telnobex.server", getServerUrl());
        System.setProperty("telnobex.s3", getS3Endpoint());
    }

    public void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (server != null) {
            server.stop();
        }
        if (mail != null) {
            mail.stop();
        }
        try {
            if (s3 != null) {
                s3.stop();
            }
        } catch (Exception e) {
            // stopping anyway
        }
        if (blobContext != null) {
            blobContext.close();
        }
    }

    /** s3proxy and jclouds log at DEBUG through logback when nothing configures it. */
    private static void quietLogging() {
        try {
            org.slf4j.Logger root = org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            if (root instanceof ch.qos.logback.classic.Logger) {
                ((ch.qos.logback.classic.Logger) root).setLevel(ch.qos.logback.classic.Level.WARN);
            }
        } catch (LinkageError e) {
            // another logging backend: leave it as configured
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServers STATE_DIR");
            System.exit(2);
        }
        StubServers s = start(new File(args[0]));
        System.out.println("telnobex.server=" + s.getServerUrl());
        System.out.println("telnobex.s3=" + s.getS3Endpoint());
        System.out.println("smtp.port=" + s.getSmtpPort());
        System.out.println("imap.port=" + s.getImapPort());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        if (args.length > 1 && "--exit-with-parent".equals(args[1])) {
            // the parent holds our standard input: its end means the parent is gone
            while (System.in.read() >= 0) {
                // nothing is sent
            }
            System.exit(0);
        }
        Thread.currentThread().join();
    }
}
