/*
 * Stand-in for the vendor's server: the SOAP 1.1 endpoint the app's
 * AndroidCommunication (ksoap2 HttpTransportSE) posts fnExecuteCommand to, on 127.0.0.1, with
 * its state in a folder. Every path is served, so the GWP (…/gwp1/GWPService.asmx) and the GMS
 * (…/gms1/GMService.asmx) service points are both here. Plain JDK HttpServer, no framework.
 *
 * GET /listing is the app's store listing page (the published version, see Admin publish-version).
 *
 * Run alone: java -cp … stubserver.StubServer STATE_DIR [PORT]   (PORT 0 or none = a free port)
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Gwp gwp;

    private StubServer(HttpServer http, ExecutorService executor, Gwp gwp) {
        this.http = http;
        this.executor = executor;
        this.gwp = gwp;
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with its state in stateDir. */
    public static StubServer start(File stateDir, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Store store = new Store(stateDir);
        Gwp gwp = new Gwp(store, "http://127.0.0.1:" + http.getAddress().getPort());
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, executor, gwp);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        store.log("server listening on " + gwp.baseUrl + ", state in " + stateDir.getAbsolutePath());
        return server;
    }

    /** http://127.0.0.1:PORT — the value for the app's telnobex.server setting. */
    public String getBaseUrl() {
        return gwp.baseUrl;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String reply;
            if ("/listing".equals(ex.getRequestURI().getPath())) {
                // the app store page the app's update check reads (telnobex.update.url)
                send(ex, 200, "text/html; charset=utf-8", "<html><body><div itemprop=\"softwareVersion\">"
                        + Gwp.esc(gwp.store.config().getProperty("listing.version", "6.3.7.1")) + "</div></body></html>\n");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "text/plain; charset=utf-8", "Telnobex stub server\n");
                return;
            }
            try {
                Document d = parse(body);
                Element call = first(d, "fnExecuteCommand");
                String object = text(d, "strObjectName");
                String command = text(d, "strCommand");
                String params = text(d, "strXMLParameters");
                String ns = call == null || call.getNamespaceURI() == null ? "https://soap.vendor.example" : call.getNamespaceURI();
                String result = gwp.execute(object, command, params);
                reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                        + "<soap:Body><fnExecuteCommandResponse xmlns=\"" + Gwp.esc(ns) + "\"><fnExecuteCommandResult>"
                        + Gwp.esc(result) + "</fnExecuteCommandResult></fnExecuteCommandResponse></soap:Body></soap:Envelope>";
            } catch (Exception e) {
                gwp.store.log("bad request: " + e);
                reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + Gwp.esc(String.valueOf(e.getMessage()))
                        + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
            }
            send(ex, 200, "text/xml; charset=utf-8", reply);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // said out loud, so the client does not keep for reuse a socket this server is closing
        // (ksoap2 asks for Connection: close; unanswered, the JDK client reused it and got resets)
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
    }

    /** The first element with that local name, whatever its namespace. */
    private static Element first(Document d, String localName) {
        NodeList n = d.getElementsByTagNameNS("*", localName);
        return n.getLength() == 0 ? null : (Element) n.item(0);
    }

    private static String text(Document d, String localName) {
        Element e = first(d, localName);
        return e == null ? "" : e.getTextContent();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServer STATE_DIR [PORT]");
            System.exit(2);
        }
        StubServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("telnobex.server=" + s.getBaseUrl());
        Thread.currentThread().join();
    }
}
