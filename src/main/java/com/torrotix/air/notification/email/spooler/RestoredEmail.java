/*
 * Reopens a spooled email from its directory. The _ready check is made once at construction, and
 * the MIME message is parsed from the message file only when first needed and then cached. delete
 * removes the directory's files and then the directory itself. Emailer uses this class to read
 * recipients and remove a handled spool, and the collector uses it to clean up directories whose
 * send failed.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Stores/retrieves an email object from the spool directory.
 */
public class RestoredEmail {
    private static Logger logger = Logger.getLogger(RestoredEmail.class);

    private final File spooledEmailDir;
    private final File messageFile;
    private final boolean ready;
    private MimeMessage message;

    /**
     * Constructor corresponding to an existing spool at the given path.
     */
    public RestoredEmail(File spooledEmailDir) {
        this.spooledEmailDir = spooledEmailDir;
        messageFile = new File(spooledEmailDir, EmailSpoolManager.MESSAGE_FILE_NAME);
        // Snapshot taken at construction; a marker created later is not seen by this instance.
        ready = new File(spooledEmailDir, EmailSpoolManager.READY_FILE_NAME).exists();
    }

    public boolean isReady() {
        return this.ready;
    }

    public File getMessageFile() {
        return messageFile;
    }

    public Address[] getToAddressArray() throws MessagingException {
        return getMessage().getAllRecipients();
    }

    public String getSubject() throws MessagingException {
        return getMessage().getSubject();
    }

    public File getDir() {
        return this.spooledEmailDir;
    }

    public void reSend(EmailSpoolManager spoolManager) {
        // Moves the directory directly under the manager's working directory, keeping its name.
        this.spooledEmailDir.renameTo(new File(spoolManager.getWorkingDir().getAbsolutePath()+"/"+this.spooledEmailDir.getName()));
    }

    public void delete() {
        // Deletes only the directory's direct entries; failures here and below are logged, never
        // thrown.
        File[] files = spooledEmailDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    logger.warn("Unable to delete temporary file '" + file.getPath() + "'.");
                }
            }
        }

        if (!spooledEmailDir.delete()) {
            logger.warn("Unable to delete spooled email dir '" + spooledEmailDir.getPath() + "'.");
        }
    }

    /**
     * Loads the message lazily.
     */
    protected MimeMessage getMessage() throws MessagingException {
        if (message == null) {
            Properties props = System.getProperties();
            // The session is only used to parse the stored message, taken from system properties;
            // nothing is sent through it.
            Session mailSession = Session.getDefaultInstance(props, null);
            try (InputStream s = IO.openInput(messageFile)) {
                message = new MimeMessage(mailSession, s);
            } catch (IOException e) {
                // IO failures surface as MessagingException, matching the exceptions the callers
                // already declare.
                throw new MessagingException("IO error reading message", e);
            }
        }
        return message;
    }
}
