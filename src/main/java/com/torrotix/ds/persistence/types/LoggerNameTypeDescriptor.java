/*
 * Converts between LoggerName values and their string form for LoggerNameType.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.ds.subsys.deploy.logging.LoggerName;

public class LoggerNameTypeDescriptor extends AbstractNameTypeDescriptor {

    private static final long serialVersionUID = 1L;

    /**
     * This is a shared instance, since the descriptor keeps no state beyond the name class passed
     * to the constructor.
     */
    public static final LoggerNameTypeDescriptor INSTANCE = new LoggerNameTypeDescriptor();

    public LoggerNameTypeDescriptor() {
        super(LoggerName.class);
    }

    @Override
    protected Object fromName(String name) {
        // fromString and wrap call this only for non-null strings, so a null column stays null and
        // no LoggerName is built for it.
        return new LoggerName(name);
    }
}
