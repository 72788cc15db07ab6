/*
 * Hibernate basic type that maps one VARCHAR column through JavaPackageNameTypeDescriptor; the
 * Java side is typed as Object, so the value is whatever that descriptor produces.
 */
package com.torrotix.ds.persistence.types;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

public class JavaPackageNameType extends AbstractSingleColumnStandardBasicType<Object> {

    private static final long serialVersionUID = 1L;

    public static final JavaPackageNameType INSTANCE = new JavaPackageNameType();

    public JavaPackageNameType() {
        super(VarcharTypeDescriptor.INSTANCE, JavaPackageNameTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return "JavaPackageNameStringType";
    }
}
