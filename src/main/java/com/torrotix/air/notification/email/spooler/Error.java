/*
 * One failure of an Emailer worker: the exception and the spooled email directory it was sending,
 * collected by ErrorHandler and processed by the SpooledEmailCollector after each round.
 */
package com.torrotix.air.notification.email.spooler;

import java.io.File;

public class Error {

    private final Throwable error;
    private final File spooledEmailDir;

    public Error(Throwable error, File spooledEmailDir) {
        this.error = error;
        this.spooledEmailDir = spooledEmailDir;
    }

    /**
     * @return the exception the send failed with
     */
    public Throwable getError() {
        return error;
    }

    /**
     * @return the spooled email that failed
     */
    public File getSpooledEmailDir() {
        return spooledEmailDir;
    }
}
