/*
 * Converts between LogName values and their string form for LogNameType.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.ds.subsys.deploy.logging.LogName;

public class LogNameTypeDescriptor extends AbstractNameTypeDescriptor {

    private static final long serialVersionUID = 1L;

    public static final LogNameTypeDescriptor INSTANCE = new LogNameTypeDescriptor();

    public LogNameTypeDescriptor() {
        // Fixing the name class to LogName makes wrap return LogName values as they are and refuse
        // any other type except String.
        super(LogName.class);
    }

    @Override
    protected Object fromName(String name) {
        // This is reached only with non-null strings, so an invalid stored name fails here.
        return new LogName(name);
    }
}
