// Stand-in for com.radaee.pdf.Document of the Radaee PDF SDK (not served by any registry).
// Renders nothing: Open only checks that the file can be read and starts with "%PDF", returning 0
// (opened) or Radaee's negative error codes (-10 cannot open/read the file, -3 not a PDF).
package com.radaee.pdf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Document {

    private String path;
    private String cachePath;

    public Document() {
    }

    /**
     * Ignores the password and checks only the first four bytes; Radaee's Open parses the document
     * and uses the password to decrypt it.
     */
    public int Open(String path, String password) {
        byte[] head = new byte[4];
        int read = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            for (int n; read < head.length && (n = in.read(head, read, head.length - read)) > 0; ) {
                read += n;
            }
        } catch (IOException e) {
            return -10;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
        if (read < head.length || head[0] != '%' || head[1] != 'P' || head[2] != 'D' || head[3] != 'F') {
            return -3;
        }
        this.path = path;
        return 0;
    }

    public boolean SetCache(String cachePath) {
        this.cachePath = cachePath;
        return path != null;
    }

    public boolean IsOpened() {
        return path != null;
    }

    public String GetPath() {
        return path;
    }

    public void Close() {
        path = null;
        cachePath = null;
    }
}
