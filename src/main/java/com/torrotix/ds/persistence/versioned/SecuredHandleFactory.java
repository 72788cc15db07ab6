/*
 * Exposes the package-private SecuredHandle constructor through an instance method, so code
 * outside this package can create handles, and a caller holding a factory can be given a subclass
 * instead.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.ds.security.UDSecured;

import java.util.function.Supplier;

public class SecuredHandleFactory {
    public SecuredHandle create(
            String id,
            Class<? extends UDSecured> type,
            Supplier<String> nameSupplier,
            String securityOwnerVCPath,
            Supplier<String> securityResourceIdSupplier
    ) {
        return new SecuredHandle(
                id,
                type,
                nameSupplier,
                securityOwnerVCPath,
                securityResourceIdSupplier
        );
    }
}
