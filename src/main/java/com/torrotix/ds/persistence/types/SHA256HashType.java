/*
 * Hibernate basic type that stores a SHA256Hash in one VARCHAR column, with
 * SHA256HashTypeDescriptor converting it to and from dense hex text.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class SHA256HashType extends AbstractSingleColumnStandardBasicType<SHA256Hash> {

    private static final long serialVersionUID = 1L;

    public static final SHA256HashType INSTANCE = new SHA256HashType();

    public SHA256HashType() {
        super(VarcharTypeDescriptor.INSTANCE, SHA256HashTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        // The name Hibernate uses to register this type and look it up.
        return "SHA256HashStringType";
    }
}
