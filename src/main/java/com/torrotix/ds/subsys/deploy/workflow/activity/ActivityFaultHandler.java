/*
 * Records a fault on the execution context and closes the activity, for activities that cannot
 * inherit a handleFault implementation. The exception overload stores the fault's type, message
 * and stack trace as runtime properties; the string overload stores only the message. The handler
 * is serializable and keeps only the logger's name, and getLogger rebuilds the logger from that
 * name when needed.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/**
 * Helper class that implements handleFault that is not a part of Activity hierarchy. An activity that wants a
 * default implementation of handleFault but still needs to extend some other implementation should use this
 * class.
 */
public class ActivityFaultHandler
    implements Serializable {

    private static final Logger log = Logger.getLogger(ActivityFaultHandler.class);

    private static final long serialVersionUID = -3309732566108567981L;

    private final String loggerName;

    /**
     * Transient, so after deserialization it is null until getLogger restores it from loggerName.
     */
    private transient Logger logger;

    public ActivityFaultHandler(Logger log) {
        // A missing or unnamed logger falls back to this class's logger, so loggerName is always
        // set.
        if (log == null || log.getName() == null) {
            log = ActivityFaultHandler.log;
        }
        loggerName = log.getName();
        logger = log;
    }

    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("Faulting activity '" + this + "' due to '" + fault.getMessage() + "'.", fault);
        }

        // These runtime properties are how the fault details reach the rest of the workflow; the
        // message may be null if the exception has none.
        executionContext.setRuntimeProperty("activity.fault.type", fault.getClass().getName());
        executionContext.setRuntimeProperty("activity.fault.message", fault.getMessage());

        StringWriter traceWriter = new StringWriter();
        fault.printStackTrace(new PrintWriter(traceWriter));
        executionContext.setRuntimeProperty("activity.fault.trace", traceWriter.toString());

        // Always CLOSED, so a faulted activity ends rather than waiting.
        return ExecutionStatus.CLOSED;
    }

    public ExecutionStatus handleFault(ExecutionContext executionContext, String message) {
        Logger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("Faulting activity '" + this + "' due to '" + message + "'.");
        }

        executionContext.setRuntimeProperty("activity.fault.message", message);

        return ExecutionStatus.CLOSED;
    }

    private Logger getLogger() {
        if (logger == null) {
            // Falls back to this class's logger when no name was kept.
            if (loggerName == null) {
                logger = log;
            } else {
                logger = Logger.getLogger(loggerName);
            }
        }
        return logger;
    }

}
