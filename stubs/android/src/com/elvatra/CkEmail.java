// Stand-in for com.elvatra.CkEmail, the renamed Chilkat e-mail binding (native, not served by any
// registry). Loads an .eml file with javax.mail and answers from it: addresses, subject, plain and
// HTML body, Date, header fields, attachments (leaf parts with a file name; inline parts of a
// multipart/related are related items, not attachments), SaveAllAttachments and UnpackHtml
// (related items saved to dir/partsSubdir, cid: and Content-Location links rewritten to
// "partsSubdir/name", the HTML written to dir/htmlName). Failures return false / null and leave
// their text in lastErrorText().
package com.elvatra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

public class CkEmail {

    private MimeMessage message = emptyEmail();
    private String plainBody;
    private String htmlBody;
    private final List<Part> attachments = new ArrayList<Part>();
    private final List<String> attachmentNames = new ArrayList<String>();
    private final List<Part> relatedItems = new ArrayList<Part>();
    private boolean overwriteExisting = true;
    private String lastError = "";

    public CkEmail() {
    }

    public void put_OverwriteExisting(boolean overwrite) {
        overwriteExisting = overwrite;
    }

    /**
     * Only failing calls set this text, and a successful LoadEml clears it, so after any other
     * successful call it can still hold an older failure; Chilkat's LastErrorText describes the
     * last method called, whether it succeeded or failed.
     */
    public String lastErrorText() {
        return lastError;
    }

    public boolean LoadEml(String path) {
        plainBody = null;
        htmlBody = null;
        attachments.clear();
        attachmentNames.clear();
        relatedItems.clear();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            message = new MimeMessage(Session.getInstance(new Properties()), in);
            collectParts(message, false);
            lastError = "";
            return true;
        } catch (Exception e) {
            message = emptyEmail();
            lastError = "LoadEml(" + path + "): " + e;
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    private static MimeMessage emptyEmail() {
        return new MimeMessage(Session.getInstance(new Properties()));
    }

    private void collectParts(Part part, boolean relatedItem) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            boolean related = part.isMimeType("multipart/related");
            for (int i = 0; i < multipart.getCount(); i++) {
                // the first part of a multipart/related is its root (the HTML), the others are the related items
                collectParts(multipart.getBodyPart(i), related && i > 0);
            }
            return;
        }
        String fileName = part.getFileName();
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
        if (!attached && fileName == null && part.isMimeType("text/plain") && plainBody == null) {
            plainBody = part.getContent().toString();
        } else if (!attached && fileName == null && part.isMimeType("text/html") && htmlBody == null) {
            htmlBody = part.getContent().toString();
        } else if (relatedItem && !attached) {
            relatedItems.add(part);
        } else if (fileName != null) {
            attachments.add(part);
            attachmentNames.add(new File(MimeUtility.decodeText(fileName)).getName());
        }
    }

    public String fromAddress() {
        try {
            Address[] from = message.getFrom();
            return from != null && from.length > 0 ? ((InternetAddress) from[0]).getAddress() : "";
        } catch (Exception e) {
            lastError = "fromAddress: " + e;
            return null;
        }
    }

    public String subject() {
        try {
            String subject = message.getSubject();
            return subject != null ? subject : "";
        } catch (Exception e) {
            lastError = "subject: " + e;
            return null;
        }
    }

    public String getPlainTextBody() {
        return plainBody;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    /** The Date header in RFC 822 form, in GMT; "" when the e-mail has no Date. */
    public String emailDateStr() {
        try {
            Date sent = message.getSentDate();
            if (sent == null) {
                return "";
            }
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(sent);
        } catch (Exception e) {
            lastError = "emailDateStr: " + e;
            return null;
        }
    }

    /** The decoded value of the first header with this name, or null when there is none. */
    public String getHeaderField(String name) {
        try {
            String value = message.getHeader(name, null);
            return value != null ? MimeUtility.decodeText(MimeUtility.unfold(value)) : null;
        } catch (Exception e) {
            lastError = "getHeaderField(" + name + "): " + e;
            return null;
        }
    }

    public int get_NumTo() {
        return recipients(Message.RecipientType.TO).length;
    }

    public int get_NumCC() {
        return recipients(Message.RecipientType.CC).length;
    }

    public int get_NumBcc() {
        return recipients(Message.RecipientType.BCC).length;
    }

    /** "Name <address>", or the bare address when there is no name. */
    public String getTo(int index) {
        return recipient(Message.RecipientType.TO, index);
    }

    public String getCC(int index) {
        return recipient(Message.RecipientType.CC, index);
    }

    public String getBcc(int index) {
        return recipient(Message.RecipientType.BCC, index);
    }

    private Address[] recipients(Message.RecipientType type) {
        try {
            Address[] addresses = message.getRecipients(type);
            return addresses != null ? addresses : new Address[0];
        } catch (Exception e) {
            lastError = "recipients(" + type + "): " + e;
            return new Address[0];
        }
    }

    private String recipient(Message.RecipientType type, int index) {
        Address[] addresses = recipients(type);
        if (index < 0 || index >= addresses.length) {
            lastError = type + " index " + index + " out of range";
            return null;
        }
        return ((InternetAddress) addresses[index]).toUnicodeString();
    }

    public int get_NumAttachments() {
        return attachments.size();
    }

    public String getAttachmentFilename(int index) {
        if (index < 0 || index >= attachmentNames.size()) {
            lastError = "attachment index " + index + " out of range";
            return null;
        }
        return attachmentNames.get(index);
    }

    /**
     * Saves every attachment under its file name in dir (created if missing). With OverwriteExisting
     * false an existing file is kept and the attachment gets a free name "N_name", which
     * getAttachmentFilename then returns.
     */
    public boolean SaveAllAttachments(String dir) {
        File directory = new File(dir);
        directory.mkdirs();
        for (int i = 0; i < attachments.size(); i++) {
            File file = new File(directory, attachmentNames.get(i));
            for (int n = 1; !overwriteExisting && file.exists(); n++) {
                file = new File(directory, n + "_" + attachmentNames.get(i));
            }
            try {
                savePart(attachments.get(i), file);
                attachmentNames.set(i, file.getName());
            } catch (Exception e) {
                lastError = "SaveAllAttachments(" + dir + "): " + file.getName() + ": " + e;
                return false;
            }
        }
        return true;
    }

    public boolean UnpackHtml(String unpackDir, String htmlFilename, String partsSubdir) {
        if (htmlBody == null) {
            lastError = "UnpackHtml: the e-mail has no HTML body";
            return false;
        }
        Writer writer = null;
        try {
            File partsDir = new File(unpackDir, partsSubdir);
            partsDir.mkdirs();
            String html = htmlBody;
            for (int i = 0; i < relatedItems.size(); i++) {
                MimePart part = (MimePart) relatedItems.get(i);
                String name = part.getFileName() != null ? new File(MimeUtility.decodeText(part.getFileName())).getName() : "related" + (i + 1);
                savePart(part, new File(partsDir, name));
                String link = partsSubdir + "/" + name;
                String contentId = part.getContentID();
                if (contentId != null) {
                    html = html.replace("cid:" + contentId.replaceAll("^<|>$", ""), link);
                }
                String location = part.getHeader("Content-Location", null);
                if (location != null) {
                    html = html.replace("\"" + location + "\"", "\"" + link + "\"");
                }
            }
            writer = new OutputStreamWriter(new FileOutputStream(new File(unpackDir, htmlFilename)), "UTF-8");
            writer.write(html);
            return true;
        } catch (Exception e) {
            lastError = "UnpackHtml(" + unpackDir + "): " + e;
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    private static void savePart(Part part, File file) throws IOException, MessagingException {
        InputStream in = part.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }
}
