/*
 * Resolves a request parameter to a JavaPackage by UUID id or by package name, or wraps a package
 * that is already loaded. It uses the JavaPackageFactory taken from FactoryLookup.
 */
package com.torrotix.ds.web.param.agent;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.subsys.deploy.java.JavaPackageFactory;
import com.torrotix.ds.subsys.deploy.java.JavaPackageName;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class JavaPackageParam extends AbstractParam<JavaPackage> {
    private final JavaPackageFactory javaPackageFactory = FactoryLookup.getJavaPackageFactory();
    
    public JavaPackageParam(final JavaPackage value) {
        super(value);
    }

    public JavaPackageParam(final UUID param) throws WebApplicationException {
        this(param.toString());
    }
    
    public JavaPackageParam(final String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected JavaPackage parse(final String param) throws Throwable {
        return this.parseByIdThenName(this::attemptUUIDConversion, id -> {
            // Only the id getter is set to nullIfNotFound before get is called.
            return javaPackageFactory.byId(id).nullIfNotFound().get();
        }, name -> {
            // A name that fails JavaPackageName.isValid returns null without calling the factory,
            // so no JavaPackageName is ever built from it.
            if (JavaPackageName.isValid(name)) {
                return javaPackageFactory.byName(new JavaPackageName(name)).get();
            }
            return null;
        }, i18nMsg("No java package for given name/id"));
    }
}
