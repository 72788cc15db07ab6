/*
 * Serializable handle that never stores a provider. Each getter resolves through
 * LicenseServiceLookup at call time, and serialization writes one shared instance, so a
 * deserialized reference reaches whichever provider is active in the receiving process.
 */
package com.torrotix.ds.subsys.deploy.license;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A class to get a reference to something that implements the licensing interfaces.
 * See: {@link LicenseServiceProvider}. This object is {@link Serializable}.
 */
public class LicenseServiceProviderReference implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Singleton instance written in place of any instance of this class
     * during serialization.
     *  */
    private static final LicenseServiceProviderReference SERIALIZATION_INSTANCE = new LicenseServiceProviderReference();
    
    /**
     * Looked up on every call rather than cached, so a provider switch is seen at once.
     */
    public LicenseServiceProvider getLicenseServiceProvider() {
        return LicenseServiceLookup.getLicenseServiceProvider();
    }
    
    public LicensePolicy getLicensePolicy() {
        return LicenseServiceLookup.getLicensePolicy();
    }
    
    public LicenseService getLicenseService() {
        return getLicenseServiceProvider().getLicenseService();
    }
    
    public LicenseCleaner getLicenseCleaner() {
        return getLicenseServiceProvider().getLicenseCleaner();
    }
    
    public LicenseUtil getLicenseUtil() {
        return getLicenseServiceProvider().getLicenseUtil();
    }
    
    /**
     * Serialization substitutes the shared static instance; the class has no instance fields, so
     * nothing provider-specific is written.
     */
    private Object writeReplace() throws ObjectStreamException {
        return SERIALIZATION_INSTANCE;
    }
}
