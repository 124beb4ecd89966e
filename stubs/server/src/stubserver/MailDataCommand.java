/*
 * Stand-in for the vendor's services, mail server part: GreenMail's SMTP DATA
 * command, reading the message in a javax.mail Session of its own. GreenMail's own DATA command
 * reads it in the JVM-wide default Session (Session.getDefaultInstance without an Authenticator);
 * when GreenMail runs in the JVM of the app under test, the app's SMTP code (smtpEmailSend,
 * ActivityEmailClient) has already taken that default Session with its Authenticator, and
 * GreenMail is refused it ("Access to default session denied"), so no mail is received.
 * Otherwise the same steps as GreenMail 1.6's DataCommand.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.smtp.SmtpConnection;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.smtp.SmtpState;
import com.icegreen.greenmail.smtp.commands.DataCommand;
import com.icegreen.greenmail.smtp.commands.SmtpCommand;
import com.icegreen.greenmail.smtp.commands.SmtpCommandRegistry;

final class MailDataCommand extends DataCommand {

    /** Puts this command in place of GreenMail's DATA command (the registry is one static map). */
    @SuppressWarnings("unchecked")
    static void install() throws ReflectiveOperationException {
        Field commands = SmtpCommandRegistry.class.getDeclaredField("commands");
        commands.setAccessible(true);
        ((Map<String, SmtpCommand>) commands.get(null)).put("DATA", new MailDataCommand());
    }

    @Override
    public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager, String commandLine) throws IOException {
        MovingMessage msg = state.getMessage();
        if (msg.getReturnPath() == null) {
            conn.send("503 MAIL command required");
            return;
        }
        if (msg.getToAddresses().isEmpty()) {
            conn.send("503 RCPT command(s) required");
            return;
        }
        conn.send("354 Start mail input; end with <CRLF>.<CRLF>");
        String received = "Return-Path: <" + msg.getReturnPath() + ">\r\nReceived: from " + conn.getClientAddress()
                + " (HELO " + conn.getHeloName() + "); " + new Date() + "\r\n";
        try (InputStream in = conn.dotLimitedInputStream(received.getBytes(StandardCharsets.UTF_8))) {
            Properties props = new Properties();
            props.setProperty("mail.mime.allowutf8", System.getProperty("mail.mime.allowutf8", "true"));
            msg.setMimeMessage(new MimeMessage(Session.getInstance(props), in));
        } catch (MessagingException e) {
            throw new IllegalArgumentException("Can not generate mime message for input stream", e);
        }
        String error = manager.checkData(state);
        if (error != null) {
            conn.send(error);
            return;
        }
        try {
            manager.send(state);
            conn.send("250 OK");
        } catch (Exception e) {
            conn.send("451 Requested action aborted: local error in processing");
        }
        state.clearMessage();
    }
}
