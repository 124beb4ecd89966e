// Stand-in for org.kobjects.base64.Base64 of kobjects / ksoap2-android (not served by any registry).
// Hands on to java.util.Base64 with kobjects' behaviour: encode writes the standard alphabet with
// '=' padding and a "\r\n" after every 60 characters (also after the last full line); decode skips
// whitespace (characters up to ' ') and throws a RuntimeException on any other non-Base64 character.
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        String text = java.util.Base64.getMimeEncoder(60, new byte[] {'\r', '\n'}).encodeToString(data);
        return data.length > 0 && data.length % 45 == 0 ? text + "\r\n" : text;
    }

    public static byte[] decode(String string) {
        StringBuilder buf = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) > ' ') {
                buf.append(string.charAt(i));
            }
        }
        return java.util.Base64.getDecoder().decode(buf.toString());
    }
}
