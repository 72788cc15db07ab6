/*
 * Contract for operations queued to AuthorizedAgentLicenseService, which chooses its action by
 * getType. LICENSE and UNLICENSE carry an agent id; VALIDATE carries none and only makes the
 * service recompute its license count.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.authorized;

import java.util.UUID;

public interface LicensingOperation {
    /**
     * @return the type of operation to perform. One of LICENSE, UNLICENSE or VALIDATE
     */
    Type getType();

    /**
     * @return true if this operation has an agent id associated to it
     */
    boolean isForSpecificAgent();

    /**
     * @return a agent id. this id will be for LICENSE and UNLICENSE operation and will throw
     * an UnsupportedOperationException if ValidateLicensesOperation.
     * @throws UnsupportedOperationException when type is ValidateLicensesOperation.
     */
    UUID getAgentId() throws UnsupportedOperationException;

    enum Type {
        LICENSE,
        UNLICENSE,
        VALIDATE
    }
}
