/*
 * Converts between HostName values and their encoded string form for Hibernate. Strings are parsed
 * with ofEncoded on the way in and written with toEncoded on the way out. Null maps to null in
 * both directions, and any Java type other than String is refused.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;
import org.hibernate.type.descriptor.java.ImmutableMutabilityPlan;

public class HostNameTypeDescriptor extends AbstractTypeDescriptor<HostName> {

    private static final long serialVersionUID = 1L;

    public static final HostNameTypeDescriptor INSTANCE = new HostNameTypeDescriptor();

    public HostNameTypeDescriptor() {
        // ImmutableMutabilityPlan lets Hibernate reuse HostName values rather than deep-copying
        // them for dirty checks.
        super(HostName.class, ImmutableMutabilityPlan.INSTANCE);
    }

    @Override
    public HostName fromString(String string) {
        return HostName.ofEncoded(string);
    }

    @Override
    public <X> X unwrap(HostName value, Class<X> type, WrapperOptions options) {
        if (value == null) {
            return null;
        }

        if (String.class.isAssignableFrom(type)) {
            HostName hn = value;
            return type.cast(hn.toEncoded());
        }

        throw unknownUnwrap(type);
    }

    @Override
    public <X> HostName wrap(X value, WrapperOptions options) {
        // String.class.isInstance(null) is false, so a null value goes on to the null branch
        // below.
        if (String.class.isInstance(value)) {
            return HostName.ofEncoded((String) value);
        }
        else if (value == null) {
            return null;
        }
        throw unknownWrap(value.getClass());
    }

}
