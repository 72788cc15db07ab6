/*
 * Wires the spooling email pipeline together. The constructor checks the email service and creates
 * the spool directory if it is absent. It then builds one ErrorHandler and shares it between the
 * SpooledEmailCollector and the EmailerFactory that makes the collector's workers. send writes a
 * message into the spool through a SpoolingTemplatedEmailSender. Once startCollector runs, the
 * collector scans that same directory on its own thread and sends whatever is ready. Messages
 * spooled before the collector starts simply wait on disk until a scan finds them.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.DefaultEmailLock;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.TemplatedEmailMessage;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Stores emails being sent and sends them. Keeps track of the spool directory,
 * spools outgoing emails there and runs the collector that sends them.
 *          - The collector thread hands spooled emails to sending threads (up to a max concurrent number)
 *          - The collector thread periodically checks for newly-available emails to send
 */
public class EmailSpoolManager {
    private static Logger logger = Logger.getLogger(EmailSpoolManager.class);
    /**
     * Name of the serialized MIME file inside each spool directory; RestoredEmail reads it back
     * under the same name.
     */
    public static final String MESSAGE_FILE_NAME = "message";
    /**
     * Marker file the sender writes last; the collector only picks up directories that contain it.
     */
    public static final String READY_FILE_NAME = "_ready";

    /**
     * The collector sleeps this long after each round of sends, so a new spool waits at least the
     * rest of the current pass before pickup.
     */
    private static final long COLLECTOR_PAUSE_MILLIS = 10000L;  // 10 secs

    private File workingDir = null;
    private EmailService emailService = null;
    private SpooledEmailCollector collector = null;
    private int maxSendingThreads = 0;
    private SpoolingTemplatedEmailSender sender = null;

    /**
     * Constructor taking the email service, the spool directory and the maximum
     * number of concurrent emails to send.
     */
    public EmailSpoolManager(EmailService emailService, File workingDir,
             int maxSendingThreads) throws NotificationException {
        // Delegates with DefaultEmailLock.getInstance() as the lock that guards each spooled
        // message file.
        this(emailService, workingDir, maxSendingThreads, DefaultEmailLock.getInstance());
    }

    public EmailSpoolManager(EmailService emailService, File workingDir,
             int maxSendingThreads, EmailLock lock) throws NotificationException {
        this.emailService = emailService;
        if (emailService == null) {
            throw new NotificationException("EmailService is null.");
        }

        this.workingDir = workingDir;
        if (!workingDir.exists()) {
            if (!workingDir.mkdirs()) {
                throw new NotificationException("Spool directory doesn't exist and couldn't be created.");
            }
        }

        this.maxSendingThreads = maxSendingThreads;

        // One handler is shared: Emailer workers add errors to it, and the collector drains it
        // after each round.
        ErrorHandler errorHandler = new ErrorHandler();
        collector = new SpooledEmailCollector(this, errorHandler,
                new EmailerFactory(this, lock, errorHandler));
        // specify a SpoolingTemplatedEmailSender for sending mail to our spool area
        sender = new SpoolingTemplatedEmailSender(this);
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public EmailService getEmailService() {
        return emailService;
    }

    public int getMaxSendingThreads() {
        return this.maxSendingThreads;
    }

    public long getCollectorPauseMillis() {
        return COLLECTOR_PAUSE_MILLIS;
    }

    /**
     * Call only once; the collector's thread cannot be started twice, and Thread.start throws
     * IllegalThreadStateException on a second call.
     */
    public void startCollector() {
        this.collector.start();
    }

    public void shutdownCollector() {
        this.collector.shutdown();
    }

    public void send(TemplatedEmailMessage email) throws NotificationException {
        this.sender.send(email);
    }
}
