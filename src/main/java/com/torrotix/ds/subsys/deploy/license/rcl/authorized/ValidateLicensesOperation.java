/*
 * Describes a VALIDATE licensing operation that applies to no single agent: isForSpecificAgent is
 * always false and getAgentId always throws.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.authorized;

import java.util.UUID;

public final class ValidateLicensesOperation implements LicensingOperation {
    @Override
    public Type getType() {
        return Type.VALIDATE;
    }

    @Override
    public boolean isForSpecificAgent() {
       return false;
    }

    @Override
    public UUID getAgentId() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
}
