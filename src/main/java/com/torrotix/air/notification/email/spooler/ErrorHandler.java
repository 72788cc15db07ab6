/*
 * Collects errors from concurrent Emailer workers under one monitor. The collector takes a copy
 * with getErrors and then calls reset, draining the list once per round.
 */
package com.torrotix.air.notification.email.spooler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ErrorHandler {

    private List<Error> errors = new ArrayList<>();

    /**
     * Adds a new error.
     */
    public synchronized void addError(Throwable error, File spooledEmailDir) {
        errors.add(new Error(error, spooledEmailDir));
    }

    /**
     * @return A safe-copy of the errors in this handler.
     */
    public synchronized List<Error> getErrors() {
        return new ArrayList<>(errors);
    }

    /**
     * Resets errors in this handler.
     */
    public synchronized void reset() {
        errors.clear();
    }
}
