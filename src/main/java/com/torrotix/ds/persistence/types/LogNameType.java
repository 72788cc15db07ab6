/*
 * Hibernate basic type that pairs a VARCHAR column with LogNameTypeDescriptor, which decides the
 * Java value; "LogNameStringType" is the name Hibernate registers it under.
 */
package com.torrotix.ds.persistence.types;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class LogNameType extends AbstractSingleColumnStandardBasicType<Object> {
    private static final long serialVersionUID = 1L;

    public static final LogNameType INSTANCE = new LogNameType();

    public LogNameType() {
        super(VarcharTypeDescriptor.INSTANCE, LogNameTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return "LogNameStringType";
    }
}
