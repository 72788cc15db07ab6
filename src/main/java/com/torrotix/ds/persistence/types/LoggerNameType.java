/*
 * Hibernate basic type that pairs a VARCHAR column with LoggerNameTypeDescriptor, which decides
 * the Java value (declared as Object here); getName gives its registration name.
 */
package com.torrotix.ds.persistence.types;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class LoggerNameType extends AbstractSingleColumnStandardBasicType<Object> {
    private static final long serialVersionUID = 1L;

    public static final LoggerNameType INSTANCE = new LoggerNameType();

    public LoggerNameType() {
        super(VarcharTypeDescriptor.INSTANCE, LoggerNameTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return "LoggerNameStringType";
    }
}
