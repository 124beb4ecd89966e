/*
 * Sends an email over SMTP on a background thread, using account settings that SMTPManager looks
 * up for the last login id. Recipients, subject, HTML body and an optional file attachment come
 * from the Bundle, under keys held in string resources. doInBackground builds the JavaMail
 * properties, the message and a transport. It returns "sent" on success, or the exception message
 * when a MessagingException is thrown. onPostExecute only logs, and only when the result is
 * "sent".
 */
package com.telnobex.galaxkeyandroid.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.util.SMTPManager;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class smtpEmailSend extends AsyncTask<Void, Void, String> {
    /**
     * The fully qualified class name, used as a prefix on this task's log lines.
     */
    String DEBUG_STRING = this.getClass().getName();

    //Declaring Variables
    private Context context;
    /**
     * Holds the session only while doInBackground runs; it is set to null on success and in both
     * catch blocks.
     */
    private Session session;

    //Information to send email
    Bundle bundle;

    /**
     * Both smtpManager and app are assigned in doInBackground rather than in the constructor, and
     * the authenticator below reads them when it is asked for credentials.
     */
    SMTPManager smtpManager;
    TelnobexApp app;

    //Class Constructor
    public smtpEmailSend(Context context, Bundle bundle) {
        //Initializing variables
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {

        try {

            smtpManager = new SMTPManager();
            app = (TelnobexApp) context.getApplicationContext();

            //Creating properties
            Properties properties = new Properties();

            properties.put("mail.smtp.host", smtpManager.getHOST(app.mLastLoginId));
            // Later the port is read back with toString and passed to Integer.parseInt, so
            // whatever getPORT returns must print as a plain integer.
            properties.put("mail.smtp.port", smtpManager.getPORT(app.mLastLoginId));

            // The security type is compared case-insensitively with R.string.secTypeTLS, which
            // enables STARTTLS, and R.string.secTypeSSL, which enables SSL.
            if (smtpManager.getSECURITYTYPE(app.mLastLoginId).equalsIgnoreCase(context.getResources().getString(R.string.secTypeTLS))) {
                properties.put("mail.smtp.starttls.enable", "true");
            } else if (smtpManager.getSECURITYTYPE(app.mLastLoginId).equalsIgnoreCase(context.getResources().getString(R.string.secTypeSSL))) {
                properties.put("mail.smtp.ssl.enable", "true");
            }

            // Sign-in turns SMTP AUTH on or off for this account.
            if (smtpManager.getSIGNIN(app.mLastLoginId)) {
                properties.put("mail.smtp.auth", "true");
            } else {
                properties.put("mail.smtp.auth", "false");
            }
            properties.put("mail.smtp.debug", "true");
            properties.put("mail.smtp.socketFactory.port", "587");
            properties.put("mail.smtp.socketFactory.fallback", "false");

            properties.put("mail.smtps.timeout", "1000");
            properties.put("mail.smtps.connectiontimeout", "1000");


            //Creating a new session
            session = Session.getDefaultInstance(properties,
                    new javax.mail.Authenticator() {
                        //Authenticating the password
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(smtpManager.getEMAIL(app.mLastLoginId), smtpManager.getPASSWORD(app.mLastLoginId));
                        }
                    });


            MimeMessage message = new MimeMessage(session);

            message.setFrom(new InternetAddress(smtpManager.getEMAIL(app.mLastLoginId)));

            // A null array for a key means no recipients of that type. Each string is parsed by
            // InternetAddress, and a malformed address throws AddressException, which is a
            // MessagingException and ends up in the catch below.
            String strTo[] = bundle.getStringArray(context.getResources().getString(R.string.smtp_To));

            if (strTo != null) {
                for (int i = 0; i < strTo.length; i++) {
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(strTo[i]));
                }
            }

            String strCc[] = bundle.getStringArray(context.getResources().getString(R.string.smtp_Cc));
            if (strCc != null) {
                for (int i = 0; i < strCc.length; i++) {
                    message.addRecipient(Message.RecipientType.CC, new InternetAddress(strCc[i]));

                }


            }
            message.setSubject(bundle.getString(context.getResources().getString(R.string.smtp_Subject)));

            Multipart multipart = new MimeMultipart();

            MimeBodyPart contentPart = new MimeBodyPart();

            // Every literal "<p>?</p>" paragraph is removed from the body before it is sent as
            // HTML.
            String myBodyString = bundle.getString(context.getResources().getString(R.string.smtp_body)).replace("<p>?</p>","");

            contentPart.setContent(myBodyString, "text/html");
            multipart.addBodyPart(contentPart);

            // Defaults to "" so that an absent key skips the attachment; TextUtils.isEmpty covers
            // both null and "".
            String strTelnobexSmime =  bundle.getString(context.getResources().getString(R.string.smtp_gxkfile), "");

            if(!TextUtils.isEmpty(strTelnobexSmime)){
                File file = new File(strTelnobexSmime);

                // Only a file that exists is attached; for a missing path, the mail goes out with
                // the body alone and the path is logged.
                if(file.exists()){

                    MimeBodyPart messageBodyPart = new MimeBodyPart();

                    FileDataSource source = new FileDataSource(strTelnobexSmime);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(file.getName());
                    multipart.addBodyPart(messageBodyPart);

                    message.setContent(multipart);
                } else{
                    // attachment path does not exist
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": gxk attachment failed, invalid path: " + strTelnobexSmime);
                }
            }

            // The multipart, holding the body and any attachment, becomes the message content
            // whether or not an attachment was added.
            message.setContent(multipart);



            //Saving it
            message.saveChanges();

            // The transport comes from a separate session built from the same properties but with
            // no authenticator, so the credentials are passed directly to connect.
            Transport transport = Session.getInstance(properties, null).getTransport("smtp");

            transport.connect((String) properties.get("mail.smtp.host"), Integer.parseInt(properties.get("mail.smtp.port").toString()), smtpManager.getEMAIL(app.mLastLoginId), smtpManager.getPASSWORD(app.mLastLoginId));

            // getAllRecipients returns both the TO and CC addresses added above.
            transport.sendMessage(message, message.getAllRecipients());

            transport.close();

            session = null;
            return "sent";
        } catch (AuthenticationFailedException e) {
            e.printStackTrace();
            session = null;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": smtp Authentication Failed Exception: " + e.getMessage());
            return e.getMessage();

        } catch (MessagingException e) {
            e.printStackTrace();
            session = null;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": smtp mail sending failed: " + e.getMessage());
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        try {
            // Any other result is an exception message and is not logged here; a null result makes
            // equalsIgnoreCase throw, which the catch absorbs.
            if (result.equalsIgnoreCase("sent")) {

                LoggerTelnobex.fnLogProgress("smtpEmailSend: Mail sent by smtp");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
