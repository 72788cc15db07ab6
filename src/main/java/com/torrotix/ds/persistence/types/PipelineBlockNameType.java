/*
 * Hibernate basic type that reads and writes one VARCHAR column through
 * PipelineBlockNameTypeDescriptor, which supplies the Java-side conversion; getName gives the name
 * it is registered under.
 */
package com.torrotix.ds.persistence.types;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class PipelineBlockNameType extends AbstractSingleColumnStandardBasicType<Object> {
    private static final long serialVersionUID = 1L;

    public static final PipelineBlockNameType INSTANCE = new PipelineBlockNameType();

    public PipelineBlockNameType() {
        super(VarcharTypeDescriptor.INSTANCE, PipelineBlockNameTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return "PipelineBlockNameStringType";
    }
}
