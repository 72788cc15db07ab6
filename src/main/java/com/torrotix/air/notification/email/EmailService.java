/*
 * Sends email over SMTP through JavaMail. A message is either built from recipient arrays, a
 * subject, a body and attachments, or parsed from a file that holds a MIME message. Both sendEmail
 * paths end in filterRecipientsAndSend, which runs every TO, CC and BCC address through an
 * EmailFilter. If no address survives, nothing is sent; otherwise the same MimeMessage is sent
 * once per batch of at most maxRecipientsPerMessage recipients. One JavaMail Session is built
 * lazily from the constructor settings and reused until resetSession clears it. The methods that
 * touch the session or send are synchronized on the instance, and the protected constructor can
 * supply its own transport and session factory.
 */
package com.torrotix.air.notification.email;

import com.google.common.collect.Streams;
import com.torrotix.air.notification.NotificationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailService {

    private final static Logger log = Logger.getLogger(EmailService.class.getName());

    private final String host;
    private final int port;
    private final String sender;
    private final String userName;
    private final String password;
    private final boolean useTls;
    /**
     * Timeouts are in milliseconds; the constructors that lack these arguments pass zero.
     */
    private final int readTimeout;
    private final int connectionTimeout;
    private final int writeTimeout;
    /**
     * Size of each send batch in filterRecipientsAndSend; the constructors without this argument
     * pass Integer.MAX_VALUE, which puts every recipient into one message.
     */
    private final int maxRecipientsPerMessage;
    /**
     * Never null after construction, because a null argument is replaced by a filter that passes
     * every address through.
     */
    private final EmailFilter emailFilter;
    /**
     * The JavaMail-backed TransportWrapper and MailSessionFactory are used unless the protected
     * constructor is given others.
     */
    private final TransportWrapper transportWrapper;
    private final MailSessionFactory mailSessionFactory;

    /**
     * Acts as a wrapper around JavaMail Transport.
     */
    static class TransportWrapper {

        /**
         * Delegates to the static Transport.send, which connects with the properties and
         * authenticator of the message's own session.
         */
        public void send(MimeMessage msg) throws MessagingException {
            Transport.send(msg);
        }
    }

    /**
     * Acts as a factory around JavaMail Session.
     */
    static class MailSessionFactory {

        /**
         * Delegates to Session.getInstance, which creates a new session on each call rather than
         * returning a shared default one.
         */
        public Session getInstance(Properties props, Authenticator authenticator) {
            return Session.getInstance(props, authenticator);
        }
    }

    /**
     * Pairs an address with its recipient type, so one ordered stream can hold TO, CC and BCC
     * entries and each batch can be split back into the three headers.
     */
    private static class Recipient {
        Address addr;
        RecipientType type;

        public Recipient(RecipientType type, Address addr) {
            this.addr = addr;
            this.type = type;
        }

        public Address getAddr() {
            return addr;
        }

        public RecipientType getType() {
            return type;
        }
    }

    /**
     * Shared mail session, created on the first send by getSessionCreateIfNeeded and kept until
     * resetSession sets it back to null.
     */
    private Session session = null;

    public EmailService(String host, int port, String sender, String userName,
                        String password, boolean useTls) throws NotificationException {
        // Delegates with a null filter, so every recipient is kept.
        this(host, port, sender, userName, password, useTls, null);
    }

    public EmailService(String host, int port, String sender, String userName,
                        String password, boolean useTls, EmailFilter emailFilter)
            throws NotificationException {
        // Zero timeouts leave the JavaMail defaults in place, and Integer.MAX_VALUE as the
        // recipient limit means a single message per send.
        this(host, port, sender, userName, password, useTls, emailFilter, 0, 0, 0,
                Integer.MAX_VALUE);
    }

    public EmailService(String host, int port, String sender, String userName,
                        String password, boolean useTls, EmailFilter emailFilter, int readTimeout,
                        int connectionTimeout, int writeTimeout, int maxRecipientsPerMessage)
            throws NotificationException {
        // Null transport and factory make the main constructor fall back to the JavaMail-backed
        // defaults.
        this(host, port, sender, userName, password, useTls, emailFilter, readTimeout,
             connectionTimeout, writeTimeout, maxRecipientsPerMessage, null, null);
    }

    /**
     * Constructor. Sets various parameters for use during the session.
     * @param host the domain name of host mail server. The host must be reachable by the client.
     * @param port the port on which the mail server listens for requests
     * @param sender the email address from which emails are sent by default
     * @param userName (optional) user name to authenticate with the mail server
     * @param password (optional) password to authenticate with the mail server
     * @param useTls determines whether STARTTLS is enabled for the session
     * @param emailFilter a logical filter (EmailFilter) applied to all recipients
     * @param readTimeout read timeout for session in milliseconds
     * @param connectionTimeout connect timeout for session in milliseconds
     * @param writeTimeout write timeout for session in milliseconds
     * @param maxRecipientsPerMessage the maximum number of recipients addressed in one email message
     * @param transportWrapper transport used to send messages; the JavaMail transport if null
     * @param mailSessionFactory factory for mail sessions; the JavaMail session factory if null
     * @throws NotificationException on any issue creating this EmailService
     */
    protected EmailService(String host, int port, String sender,
                        String userName, String password, boolean useTls,
                        EmailFilter emailFilter, int readTimeout,
                        int connectionTimeout, int writeTimeout,
                        int maxRecipientsPerMessage, TransportWrapper transportWrapper,
                        MailSessionFactory mailSessionFactory)
            throws NotificationException {
        /* Validation. */
        try {
            // The host string is only parsed as an InternetAddress to reject malformed input; the
            // result is discarded, and a parse failure becomes a NotificationException.
            new InternetAddress(host);
        }
        catch (AddressException e) {
            throw new NotificationException("Invalid host address", e);
        }

        try {
            new InternetAddress(sender);
        }
        catch (AddressException e) {
            throw new NotificationException("Invalid sender email address", e);
        }
        /* Use real transport, factory classes by default. */
        if (transportWrapper == null) {
            transportWrapper = new TransportWrapper();
        }
        if (mailSessionFactory == null) {
            mailSessionFactory = new MailSessionFactory();
        }

        this.host = host;
        this.port = port;
        this.sender = sender;
        this.userName = userName;
        this.password = password;
        this.useTls = useTls;
        this.readTimeout = readTimeout;
        this.connectionTimeout = connectionTimeout;
        this.writeTimeout = writeTimeout;
        this.maxRecipientsPerMessage = maxRecipientsPerMessage;
        this.transportWrapper = transportWrapper;
        this.mailSessionFactory = mailSessionFactory;

        if (emailFilter != null) {
            this.emailFilter = emailFilter;
        }
        else {
            // default behavior is to deliver email to everyone
            this.emailFilter = new EmailFilter() {
                @Override
                public Address[] filter(Address[] emails) {
                    // Returns the same array, including null when the message has no header of
                    // that type; filterRecipientsAndSend turns null into an empty array.
                    return emails;
                }
                @Override
                public void configure(String paramName, String paramValue) { }
            };
        }
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getSender() {
        return this.sender;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isUseTls() {
        return this.useTls;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public int getWriteTimeout() {
        return this.writeTimeout;
    }

    /**
     * The next send builds a new session from the stored settings; because this method shares the
     * instance lock, it waits for a send already in progress.
     */
    public synchronized void resetSession() {
        this.session = null;
    }

    /**
     * Sends an e-mail using this EmailService instance, given a file containing a MIME message
     * @param mimeMessageFile the MIME message to send
     * @return true if sending email is successful; false if no file or no recipients
     * @throws NotificationException if the file does not exist or the message cannot be sent
     * @throws IOException on failure reading the file
     */
    public synchronized boolean sendEmail(File mimeMessageFile) throws NotificationException, IOException {
        MimeMessage message = null;

        // A null file is not an error: nothing is sent and false is returned.
        if (mimeMessageFile == null) {
            return false;
        }

        try {
            try (FileInputStream inStream = new FileInputStream(mimeMessageFile)) {
                // The session must exist before parsing because the MimeMessage is bound to it,
                // and Transport.send later uses that session's properties and authenticator.
                session = getSessionCreateIfNeeded();
                // Sender and recipients come from the file's own headers; filterRecipientsAndSend
                // later overwrites the From header with the configured sender.
                message = new MimeMessage(session, inStream);
            }
            catch (FileNotFoundException e) {
                // Only a missing or unopenable file becomes a NotificationException; other
                // IOExceptions raised while reading reach the caller unchanged.
                throw new NotificationException("File containing mime message does not exist: " +
                        mimeMessageFile.getAbsolutePath(), e);
            }

            // Runs after the stream is closed, since the MimeMessage constructor has already read
            // the whole content from the file stream.
            return filterRecipientsAndSend(message);
        }
        catch (MessagingException e) {
            // Only the text and the stack trace of the caught exception are copied into a new
            // MessagingException, so its cause and next-exception chain are not passed on.
            MessagingException fin = new MessagingException(e.toString());
            fin.setStackTrace(e.getStackTrace());
            throw new NotificationException("Error sending email: " + e.getMessage(), fin);
        }
    }

    /**
     * Sends an e-mail using this EmailService instance, without attachments.
     * @param toRecipientArray array of Recipients (TO list)
     * @param subject subject of the message
     * @param body message body
     * @return true if sending email is successful; false if no recipients
     * @throws NotificationException on any issue sending the message
     */
    public synchronized boolean sendEmail(InternetAddress[] toRecipientArray,
            String subject, MimeBodyPart body) throws NotificationException {
        // Passes an empty header map because the full overload iterates headerProperties without a
        // null check.
        return sendEmail(toRecipientArray, null, null, subject,
                body, null, new HashMap<String, String>());
    }

    /**
     * Sends an e-mail using this EmailService instance.
     * @param toRecipientArray array of Recipients (TO list)
     * @param ccRecipientArray array of Recipients (CC list)
     * @param bccRecipientArray array of Recipients (BCC list)
     * @param subject subject of the message
     * @param body message body
     * @param attachmentArray contains one MimeBodyPart element per file attachment
     * @param headerProperties Map containing optional properties to place in the mime message header
     * @return true if sending email is successful; false if no recipients
     * @throws NotificationException on any exception generated by an internally thrown
     * MessagingException
     */
    public synchronized boolean sendEmail(InternetAddress[] toRecipientArray, InternetAddress[] ccRecipientArray,
            InternetAddress[] bccRecipientArray, String subject, MimeBodyPart body,
            MimeBodyPart[] attachmentArray, Map<String, String> headerProperties)
            throws NotificationException {

        // Stays false when all three arrays are null or empty.
        boolean result = false;
        try {
            boolean toRecipientsExist = (toRecipientArray != null
                    && toRecipientArray.length > 0);
            boolean ccRecipientsExist = (ccRecipientArray != null
                    && ccRecipientArray.length > 0);
            boolean bccRecipientsExist = (bccRecipientArray != null
                    && bccRecipientArray.length > 0);

            if (!toRecipientsExist && !ccRecipientsExist && !bccRecipientsExist) {
                // Nothing is built or sent in that case, and false is returned.
                log.info("Email not sent. No recipients.");
            }
            else {
                this.session = getSessionCreateIfNeeded();
                MimeMessage message = new MimeMessage(session);
                
                // From is set here and again in filterRecipientsAndSend, so the configured sender
                // is always the one used.
                message.setFrom(new InternetAddress(getSender()));

                if (log.isDebugEnabled()) {
                    log.debug("sendEmail() from: " + getSender());
                }

                if (toRecipientsExist) {
                    if (log.isDebugEnabled()) {
                        log.debug("sendEmail() to: " + Arrays.asList(toRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.TO, toRecipientArray);
                }

                if (ccRecipientsExist) {
                    if (log.isDebugEnabled()) {
                        log.debug("sendEmail() cc: " + Arrays.asList(ccRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.CC, ccRecipientArray);
                }

                if (bccRecipientsExist) {
                    if (log.isDebugEnabled()) {
                        log.debug("sendEmail() bcc: " + Arrays.asList(bccRecipientArray));
                    }
                    message.addRecipients(Message.RecipientType.BCC, bccRecipientArray);
                }

                message.setSubject(subject);
                message.setHeader("X-Mailer", "Anthill3");
                message.setSentDate(new Date());

                // Add any optional headers:
                Set<Map.Entry<String, String>> entrySet = headerProperties.entrySet();
                // Each entry replaces any earlier header with the same name, so it can override
                // X-Mailer. Headers set further down, such as Content-Type on the single-part
                // path, are applied afterwards and take precedence.
                for (Map.Entry<String, String> entry : entrySet) {
                    String propName = entry.getKey();
                    String propValue = entry.getValue();
                    message.setHeader(propName, propValue);
                }
                
                // With attachments, the body becomes the first part of a multipart/mixed message.
                // setDisposition changes the caller's MimeBodyPart objects in place.
                if ((attachmentArray != null) && (attachmentArray.length > 0)) {
                    MimeMultipart multipart = new MimeMultipart();
                    multipart.addBodyPart(body);
                    for (MimeBodyPart part : attachmentArray) {
                        part.setDisposition(Part.ATTACHMENT);
                        multipart.addBodyPart(part);
                    }
                    message.setContent(multipart);
                }
                else {
                    // Without attachments, the body part's content and its two content headers are
                    // copied onto the message itself, which gives a single-part message rather
                    // than a multipart with one part.
                    message.setDataHandler(body.getDataHandler());
                    String contentType = body.getHeader("Content-Type", null);
                    String contentTransferEncoding = body.getHeader("Content-Transfer-Encoding", null);
                    message.setHeader("Content-Type", contentType);
                    message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                }

                result = filterRecipientsAndSend(message);
            }

        }
        catch (SendFailedException sfe) {
            throw new NotificationException("Error sending email: " + sfe.getMessage(), sfe);
        }
        catch (MessagingException e) {
            throw new NotificationException("Error sending email: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Reads the recipients from the MimeMessage, filters them, sets recipients within message, sends message.
     * @param message the MimeMessage to send
     * @return true if message is sent; false if the filter rejected all recipients
     * @throws MessagingException on any issue sending the message
     */
    synchronized protected boolean filterRecipientsAndSend(MimeMessage message) throws MessagingException {
        boolean result;

        // getRecipients returns null when a header is absent; the filter receives that null, and
        // addressArray then turns the result into an empty array.
        Address[] toRecipients = message.getRecipients(RecipientType.TO);
        toRecipients = addressArray(emailFilter.filter(toRecipients));

        Address[] ccRecipients = message.getRecipients(RecipientType.CC);
        ccRecipients = addressArray(emailFilter.filter(ccRecipients));

        Address[] bccRecipients = message.getRecipients(RecipientType.BCC);
        bccRecipients = addressArray(emailFilter.filter(bccRecipients));

        // check for rejected recipients, if all rejected, abort
        if (toRecipients.length == 0 && ccRecipients.length == 0 && bccRecipients.length == 0) {
            // The message headers have not been changed yet, so these lines log the recipients as
            // they were before filtering.
            if (log.isDebugEnabled()) {
                log.debug("EmailFilter rejected all recipients for message " + message.getSubject());
                log.debug("Original recipient list:");
                log.debug("\tTO: " + Arrays.toString(message.getRecipients(RecipientType.TO)));
                log.debug("\tCC: " + Arrays.toString(message.getRecipients(RecipientType.CC)));
                log.debug("\tBCC: " + Arrays.toString(message.getRecipients(RecipientType.BCC)));
            }

            // When the filter removes every address, no message is sent, and the caller sees false
            // rather than an exception.
            result = false;
        }
        else {
            // reset the from address to service sender
            message.setFrom(new InternetAddress(getSender()));

            // The preceding setFrom replaces any From header read from a MIME file with the
            // configured sender.
            log.debug("sending email from '" + message.getSubject() + "' from "
                    + getSender());

            int totalRecipients = toRecipients.length + ccRecipients.length + bccRecipients.length;
            int totalMessages = ((totalRecipients - 1) / getMaxRecipientsPerMessage()) + 1;
            log.info(String.format("Sending %d email(s) to %s total recipients (to: %d, cc: %d, bcc: %d) ",
                                   totalMessages, totalRecipients, toRecipients.length,
                                   ccRecipients.length, bccRecipients.length));

            // Chunk the recipients across multiple emails based on the max recipient limit

            Spliterator<Recipient> allRecipients = Streams.concat(
                    Stream.of(toRecipients).map(addr -> new Recipient(RecipientType.TO, addr)),
                    Stream.of(ccRecipients).map(addr -> new Recipient(RecipientType.CC, addr)),
                    Stream.of(bccRecipients).map(addr -> new Recipient(RecipientType.BCC, addr))).
                spliterator();

            int emailNum = 0;
            int limit = getMaxRecipientsPerMessage();
            List<Recipient> batchRecipients = new ArrayList<>();

            // Recipients are taken in TO, then CC, then BCC order, up to limit per pass. With
            // limit 2, TO a, b, c and CC d, the first message goes to TO a, b and the second to TO
            // c and CC d; tryAdvanceBatch then finds nothing and the loop ends.
            while (tryAdvanceBatch(allRecipients, batchRecipients::add, limit)) {
                // The same MimeMessage is reused, so all three headers are rewritten on each pass,
                // and after the loop the message holds only the last batch.
                setMessageRecipients(message, batchRecipients);

                emailNum++;
                logSendInfo(emailNum, totalMessages, message);
                // A failure in any batch throws out of the loop; batches already sent stay sent,
                // and later batches are not attempted.
                transportWrapper.send(message);

                // Cleared only after the send, because setMessageRecipients has read the list for
                // the current batch.
                batchRecipients.clear();
            }

            // True once every batch has been handed to the transport.
            result = true;
        }

        return result;
    }

    /**
     * Get a session, creating it if needed. The session is reused until resetSession() is called.
     * @return the mail session
     */
    private Session getSessionCreateIfNeeded() {

        // Built on every call, which also writes the connection debug lines, but used only when a
        // new session is created.
        Authenticator authenticator = generateAuthenticator();
        if (this.session==null) {
            Properties props = generateSessionProperties();
            // The session keeps these properties and this authenticator for every later send until
            // resetSession is called.
            this.session = mailSessionFactory.getInstance(props, authenticator);
        }
        return this.session;
    }

    /**
     * Generate properties for use with session
     * @return the session properties
     */
    private Properties generateSessionProperties() {
        // set up java mail properties
        Properties props = new Properties();
        // set up transport protocol
        props.setProperty("mail.transport.protocol", "smtp");
        // set up host
        props.setProperty("mail.smtp.host", getHost());

        // set up TLS
        if (isUseTls()) {
            props.setProperty("mail.smtp.starttls.enable", "true");
        }

        // set if authentication needed
        if (getUserName() != null
                && getUserName().trim().length() > 0) {
            // The auth flag needs a non-blank user name, while generateAuthenticator only needs a
            // non-null user name and password. A blank user name therefore yields an authenticator
            // without the auth flag.
            props.setProperty("mail.smtp.auth", "true");
        }

        // set port
        props.setProperty("mail.smtp.port", String.valueOf(getPort()));

        // enabling "sendPartial" results in attempt to send mail to all recipients
        // before an exception is generated about the invalid ones
        props.setProperty("mail.smtp.sendpartial", "true");

        // connection timeout
        if (getConnectionTimeout() > 0) {
            // Timeout properties are written only for positive values, so a value of 0 keeps
            // JavaMail's own default.
            props.setProperty("mail.smtp.connectiontimeout",
                              String.valueOf(getConnectionTimeout()));
        }

        // read timeout
        if (getReadTimeout() > 0) {
            props.setProperty("mail.smtp.timeout",
                              String.valueOf(getReadTimeout()));
        }

        // write timeout
        if (getWriteTimeout() > 0) {
            props.setProperty("mail.smtp.writetimeout",
                              String.valueOf(getWriteTimeout()));
        }

        return props;
    }

    /**
     * Generate authenticator if needed; null otherwise
     * @return the authenticator, or null
     */
    private Authenticator generateAuthenticator() {

        if (log.isDebugEnabled()) {
            log.debug("sendEmail() smtp.host: " + getHost());

            log.debug("sendEmail() smtp.port: " + getPort());

            log.debug("sendEmail() smtp.usetls: " + isUseTls());

            log.debug("sendEmail() smtp.auth: "
                      + ((getUserName() != null) && (getPassword() != null)));
        }

        Authenticator authenticator = null;
        // Both credentials must be non-null; otherwise null is returned and the session is created
        // without an authenticator.
        if ((getUserName() != null) && (getPassword() != null)) {
            authenticator = new javax.mail.Authenticator() {
                // Reads the credentials from the service at the moment JavaMail asks for them
                // while connecting.
                protected PasswordAuthentication getPasswordAuthentication() {
                    String username = EmailService.this.getUserName();
                    String password = EmailService.this.getPassword();
                    return new PasswordAuthentication(username, password);
                }
            };
        }

        return authenticator;
    }

    @Override
    public String toString() {
        String s = "EmailService [";
        s += " host: " + getHost();
        s += " port: " + String.valueOf(getPort());
        s += " sender: " + getSender();
        s += " userName: " + getUserName();
        s += " password: " + (getPassword() == null ? "null" : "********");
        s += " use tls: " + String.valueOf(isUseTls());
        s += " read timeout: " + Integer.toString(getReadTimeout());
        s += " write timeout: " + Integer.toString(getWriteTimeout());
        s += " connection timeout: " + Integer.toString(getConnectionTimeout());
        s += " max recipients per message: " + Integer.toString(getMaxRecipientsPerMessage());
        s += "]";

        return s;
    }

    public int getMaxRecipientsPerMessage() {
        return maxRecipientsPerMessage;
    }

    /**
     * Emulate Spliterator.tryAdvance on a batch of items
     */
    private <T> boolean tryAdvanceBatch(Spliterator<T> spliterator, Consumer<? super T> action, int maxElements) {
        int i = 0;

        // Pulls items one at a time until maxElements are taken or the spliterator is exhausted.
        // With 5 items and a limit of 2, successive calls return true after 2, 2 and 1 items, then
        // false. A limit of zero or less takes nothing and returns false.
        while (i < maxElements && spliterator.tryAdvance(action)) {
            i++;
        }

        return i > 0;
    }

    /**
     * Set the message's TO, CC, BCC recipients to a specific list of
     * recipients.
     *
     * @param message the message to update
     * @param recipients the recipients to set
     * @throws MessagingException on failure setting the recipients
     */
    private void setMessageRecipients(MimeMessage message, List<Recipient> recipients) throws MessagingException {

        // setRecipients replaces each header, and a type with no entries in this batch gets an
        // empty array, so addresses from the previous batch do not carry over.
        message.setRecipients(Message.RecipientType.TO, getAddressArray(Message.RecipientType.TO, recipients));
        message.setRecipients(Message.RecipientType.CC, getAddressArray(Message.RecipientType.CC, recipients));
        message.setRecipients(Message.RecipientType.BCC, getAddressArray(Message.RecipientType.BCC, recipients));
    }

    /**
     * Return the addresses from recipients that match a specific
     * RecipientType.
     *
     * @param type the recipient type to match
     * @param recipients the recipients to select from
     * @return the matching addresses
     */
    private Address[] getAddressArray(RecipientType type, List<Recipient> recipients) {
        // Keeps the stream order, so the addresses stay in the order they had in the filtered
        // arrays.
        List<Address> result = recipients.stream().
                filter(r -> type.equals(r.getType())).
                map(Recipient::getAddr).
                collect(Collectors.toList());

        return result.toArray(Address[]::new);
    }

    /**
     * Return the given addresses array, or an empty array if null
     * @param elements the addresses
     * @return the addresses, never null
     */
    private Address[] addressArray(Address[] elements) {
        // Used wherever JavaMail or the filter may return null for a missing header.
        if (elements == null) {
            elements = new Address[0];
        }

        return elements;
    }

    private int getRecipientCount(MimeMessage message) throws MessagingException {
        // Counts the message's current headers, which after setMessageRecipients hold only the
        // batch about to be sent.
        return addressArray(message.getAllRecipients()).length;
    }

    private int getRecipientCount(MimeMessage message, RecipientType type) throws MessagingException {
        return addressArray(message.getRecipients(type)).length;
    }
    
    /**
     * Called just before each send; curEmailNum counts from 1.
     */
    private void logSendInfo(int curEmailNum, int totalMessages, MimeMessage message) throws MessagingException {
        log.info(String.format("Sending email #%d of %d to %s recipients (to: %d, cc: %d, bcc: %d) ",
                               curEmailNum, totalMessages, getRecipientCount(message),
                               getRecipientCount(message, RecipientType.TO),
                               getRecipientCount(message, RecipientType.CC),
                               getRecipientCount(message, RecipientType.BCC)));
    }
}
