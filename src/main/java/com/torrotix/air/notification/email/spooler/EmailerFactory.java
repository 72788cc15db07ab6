/*
 * Holds the spool manager, lock and shared error handler, so the collector can build an Emailer
 * per spool directory by supplying only the round's latch and the directory. The email service is
 * read from the manager at each create call.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.EmailLock;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

class EmailerFactory {

    private final EmailSpoolManager spoolManager;
    private final EmailLock emailLock;
    private final ErrorHandler errorHandler;

    EmailerFactory(EmailSpoolManager spoolManager, EmailLock emailLock,
            ErrorHandler errorHandler) {
        this.spoolManager = Objects.requireNonNull(spoolManager);
        this.emailLock = Objects.requireNonNull(emailLock);
        this.errorHandler = Objects.requireNonNull(errorHandler);
    }

    Emailer create(CountDownLatch latch, File spooledEmailDir) {
        return new Emailer(spoolManager.getEmailService(), latch, spooledEmailDir, errorHandler, emailLock);
    }
}
