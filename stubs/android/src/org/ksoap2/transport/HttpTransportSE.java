// Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android (not served by any registry).
// POSTs the envelope over HttpURLConnection with ksoap2's SOAP 1.1 headers (Content-Type
// text/xml;charset=utf-8, unquoted SOAPAction, User-Agent ksoap2-android, Connection: close,
// Accept-Encoding: gzip) and parses the (optionally gzipped) reply into the envelope. An error
// status is parsed only when its body is XML (a SOAP Fault); otherwise it is thrown as IOException.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpTransportSE {

    static final String USER_AGENT = "ksoap2-android/2.6.0+";

    /**
     * There are no debug, requestDump or responseDump fields; ksoap2's transport keeps the request
     * and response text in them when debug is set.
     */
    protected String url;
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(bos, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] request = bos.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("SOAPAction", soapAction);
            // Always the SOAP 1.1 type here; ksoap2 sends application/soap+xml;charset=utf-8 for a
            // VER12 envelope.
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream os = connection.getOutputStream();
            os.write(request, 0, request.length);
            os.flush();
            os.close();

            int status = connection.getResponseCode();
            InputStream is;
            if (status < 400) {
                is = connection.getInputStream();
            } else {
                String contentType = connection.getContentType();
                is = connection.getErrorStream();
                if (is == null || contentType == null || !contentType.toLowerCase().contains("xml")) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
            }
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }
            try {
                envelope.parse(is);
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
