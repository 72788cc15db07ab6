/*
 * Converts between JavaPackageName values and their string form for JavaPackageNameType.
 */
package com.torrotix.ds.persistence.types;

import com.torrotix.ds.subsys.deploy.java.JavaPackageName;

/**
 * JavaPackageName values pass through wrap unchanged, and strings are converted by building a new
 * JavaPackageName.
 */
public class JavaPackageNameTypeDescriptor extends AbstractNameTypeDescriptor {

    private static final long serialVersionUID = 1L;

    public static final JavaPackageNameTypeDescriptor INSTANCE = new JavaPackageNameTypeDescriptor();

    public JavaPackageNameTypeDescriptor() {
        super(JavaPackageName.class);
    }

    @Override
    protected Object fromName(String name) {
        // fromString and wrap call this only with non-null strings, so any JavaPackageName
        // validation failure shows up while a value is read or wrapped.
        return new JavaPackageName(name);
    }
}
