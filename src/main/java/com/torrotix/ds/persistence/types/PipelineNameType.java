/*
 * Hibernate basic type that binds one VARCHAR column to PipelineNameTypeDescriptor, which owns the
 * conversion to and from the Java value; getName supplies its registration name.
 */
package com.torrotix.ds.persistence.types;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class PipelineNameType extends AbstractSingleColumnStandardBasicType<Object> {
    private static final long serialVersionUID = 1L;

    public static final PipelineNameType INSTANCE = new PipelineNameType();

    public PipelineNameType() {
        super(VarcharTypeDescriptor.INSTANCE, PipelineNameTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return "PipelineNameStringType";
    }
}
