package com.renraro.shoplys.report;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a crash report as a plain-text mail through the crash-report account's SMTP server,
 * logging in with the given user and password (STARTTLS is used when the server offers it).
 */
public class CrashReportSender {

    static final String MAIL_HOST = "smtp.storefront.example";
    /**
     * Port 587 is the mail submission port, where the server is expected to offer STARTTLS before
     * login.
     */
    static final int MAIL_PORT = 587;
    /**
     * The same limit is used for connecting and for each read, so a stalled server ends the send
     * after 30 s instead of blocking forever.
     */
    private static final int TIMEOUT_MS = 30000;

    private final String user;
    private final String password;

    public CrashReportSender(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * @param recipients one or more addresses separated by commas
     */
    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", MAIL_HOST);
        props.put("mail.smtp.port", String.valueOf(MAIL_PORT));
        // With auth on, the session asks the Authenticator below for the user and password.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MS));

        // Session.getInstance makes a new session on each call, so every send uses this sender's
        // own credentials.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        // A malformed address in recipients makes parse throw, and the mail is not sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);
        message.setText(body);
        // Transport.send connects, sends and closes, all blocking, so sendMail must not run on the
        // UI thread.
        Transport.send(message);
    }
}
