/*
 * Hibernate basic type that stores a HostName in one VARCHAR column, with HostNameTypeDescriptor
 * converting values to and from strings.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class HostNameType extends AbstractSingleColumnStandardBasicType<HostName> {

    private static final long serialVersionUID = 1L;

    public static final HostNameType INSTANCE = new HostNameType();

    public HostNameType() {
        super(VarcharTypeDescriptor.INSTANCE, HostNameTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        // The name Hibernate registers this type under and finds it by.
        return "HostNameStringType";
    }
}
