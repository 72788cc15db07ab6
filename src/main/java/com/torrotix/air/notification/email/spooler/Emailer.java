/*
 * Sends one spooled email on a pool thread. It loads the message from its spool directory, builds
 * a recipient summary for the log and takes the shared EmailLock keyed by the message file path.
 * It then hands the file to EmailService and deletes the directory afterwards. Any failure is
 * recorded in the ErrorHandler together with the directory. The latch is always counted down, so
 * the collector waiting on the whole round can continue.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Worker. Runnable for sending an email (one of potentially multiple within a "send") via spawned threads.
 * Designed to run as long as it takes to send the email; will not time out or interfere in 
 * any way with the sending of the email.
 */
class Emailer implements Runnable {

    private static Logger logger = Logger.getLogger(Emailer.class);
    /**
     * Cap on addresses listed in log lines; any remaining addresses are summarized as a count.
     */
    static final int MAX_RECIPIENT_STRING_ENTRIES = 100;

    // Allow calling code to separate creation of message object. Mainly for unit tests.
    static class RestoredEmailFactory {
        RestoredEmailFactory() {
        }
        RestoredEmail getInstance(File spooledEmailDir) {
            return new RestoredEmail(spooledEmailDir);
        }
    }
    private RestoredEmailFactory restoredEmailFactory;

    private File spooledEmailDir;
    private CountDownLatch latch;
    private EmailService emailService; 
    private ErrorHandler errorHandler;
    private EmailLock emailLock;

    public Emailer(EmailService emailService, CountDownLatch latch, File spooledEmailDir,
            ErrorHandler errorHandler, EmailLock emailLock) {
        this(emailService, latch, spooledEmailDir, errorHandler,
            emailLock, new RestoredEmailFactory());
    }

    public Emailer(EmailService emailService, CountDownLatch latch, File spooledEmailDir,
            ErrorHandler errorHandler, EmailLock emailLock,
            RestoredEmailFactory restoredEmailFactory) {
        this.emailService = Objects.requireNonNull(emailService);
        this.spooledEmailDir = Objects.requireNonNull(spooledEmailDir);
        this.latch = Objects.requireNonNull(latch);
        this.errorHandler = Objects.requireNonNull(errorHandler);
        this.emailLock = Objects.requireNonNull(emailLock);
        this.restoredEmailFactory = Objects.requireNonNull(restoredEmailFactory);
    }

    @Override
    public void run() {
        try {
            // Maybe this is redundant...
            if (!this.spooledEmailDir.isDirectory()) {
                throw new NotificationException("Error: Spooled email directory doesn't exist.");
            }

            RestoredEmail email = restoredEmailFactory.getInstance(this.spooledEmailDir);

            // Pull out recipients, for maintaining send log
            Address[] recipients = email.getToAddressArray();
            String recipientsString = getRecipientsString(email);

            logger.info(String.format(
                    "Sending email to %d recipients %s",
                    recipients.length, recipientsString));

            // The message file's path is the lock key, so every worker handling the same spool
            // competes for the same lock.
            String emailFilename = email.getMessageFile().toString();
            boolean locked = emailLock.acquireLock(emailFilename);
            // When the lock is held elsewhere nothing is deleted and the _ready marker remains, so
            // a later scan finds the directory again.
            if (locked) {
                try {
                    // send the email! finally block below ensures lock is released
                    boolean sent = emailService.sendEmail(email.getMessageFile());
                    if (sent) {
                        logger.info("Email to "+recipientsString+" sent");
                    } else {
                        logger.info("Email to "+recipientsString+" not sent (probably all email addresses were rejected by EmailFilter)");
                    }
                    // delete the spooled email whether it was sent or filtered
                    email.delete();
                }
                finally {
                    emailLock.releaseLock(emailFilename);
                }
            }
            else {
                logger.info("Another server is sending this email");
            }
        }
        catch (Exception e) {
            // Catches everything, including failures to parse the message, send it or delete it,
            // so the worker never throws out of the pool task.
            errorHandler.addError(e, spooledEmailDir);
        }
        finally {
            // Counted down exactly once per worker on every path; without it the collector's
            // latch.await would never return.
            latch.countDown();
        }
    }

    /**
     * Builds "[a, b, c]" from at most 100 addresses. With 105 recipients numMore is 5, so the
     * first 100 are joined and the text ends with ", and 5 more]". An empty array gives "[]".
     */
    String getRecipientsString(RestoredEmail email) throws MessagingException {
        // RestoredEmail caches the parsed message, so reading the recipients again here costs no
        // second parse.
        Address[] recipients = email.getToAddressArray();
        String suffix = "]";
        int numMore = recipients.length - MAX_RECIPIENT_STRING_ENTRIES;
        if (numMore > 0) {
            suffix = ", and "+numMore+" more]";
        }
        return Stream.of(recipients)
                .limit(MAX_RECIPIENT_STRING_ENTRIES)
                .map(String::valueOf)
                .collect(Collectors.joining(", ", "[", suffix));
    }
}
