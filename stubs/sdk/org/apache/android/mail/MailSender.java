// Stands in for org.apache.android.mail.MailSender, outside code that no registry serves: sends a
// plain text mail through JavaMail (android-mail) over SSL (SMTPS) with authentication. The
// system properties laso.smtp.host and laso.smtp.port, when set, replace the host and port the
// caller names, so runs and tests can send to a server on this machine.
package org.apache.android.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender extends Authenticator {
    private final String mUser;
    private final String mPassword;
    private final Session mSession;

    public MailSender(String host, int port, String user, String password) {
        mUser = user;
        mPassword = password;

        Properties props = new Properties();
        props.setProperty("mail.smtp.host", System.getProperty("laso.smtp.host", host));
        props.setProperty("mail.smtp.port", System.getProperty("laso.smtp.port", String.valueOf(port)));
        props.setProperty("mail.smtp.ssl.enable", "true");
        props.setProperty("mail.smtp.auth", "true");
        mSession = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(mUser, mPassword);
    }

    /**
     * Sends one mail from sender to the recipients, a comma separated list of addresses.
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients)
            throws MessagingException {
        MimeMessage message = new MimeMessage(mSession);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
    }
}
