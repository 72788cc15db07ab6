/*
 * Converts SHA256Hash values to and from dense hex strings for Hibernate. fromString and wrap
 * parse with ofDenseHex, and unwrap writes with toDenseHex. Null maps to null in both directions,
 * and any Java type other than String gets Hibernate's unknown wrap or unwrap exception.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;
import org.hibernate.type.descriptor.java.ImmutableMutabilityPlan;

public class SHA256HashTypeDescriptor extends AbstractTypeDescriptor<SHA256Hash> {

    private static final long serialVersionUID = 1L;

    public static final SHA256HashTypeDescriptor INSTANCE = new SHA256HashTypeDescriptor();

    public SHA256HashTypeDescriptor() {
        // The type is declared immutable, so Hibernate shares hash values instead of copying them.
        super(SHA256Hash.class, ImmutableMutabilityPlan.INSTANCE);
    }

    @Override
    public SHA256Hash fromString(String string) {
        return SHA256Hash.ofDenseHex(string);
    }

    @Override
    public <X> X unwrap(SHA256Hash value, Class<X> type, WrapperOptions options) {
        if (value == null) {
            return null;
        }

        if (String.class.isAssignableFrom(type)) {
            return type.cast(value.toDenseHex());
        }

        throw unknownUnwrap(type);
    }

    @Override
    public <X> SHA256Hash wrap(X value, WrapperOptions options) {
        // Null fails this isInstance test and goes on to the null branch below.
        if (String.class.isInstance(value)) {
            return SHA256Hash.ofDenseHex((String) value);
        }
        else if (value == null) {
            return null;
        }
        throw unknownWrap(value.getClass());
    }

}
