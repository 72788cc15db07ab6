/*
 * Fixed description of a process request that refers to its user and environment by id rather than
 * as entities. It also holds the plain and secure properties, the external secret properties and
 * the maintenance override flag, plus a request id generated when the spec is created. The
 * package-private constructor limits subclasses to this package and rejects null for every
 * reference argument.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.persistence.IDGenerator;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Specification for a process request.
 */
public abstract class ProcessRequestSpec {

    /**
     * Generated per instance, so two specs built from equal arguments still have different request
     * ids.
     */
    private final UUID requestId = IDGenerator.createID();
    private final String userId;
    private final UUID environmentId;
    private final Map<String, String> properties;
    private final Map<String, String> externalSecretProps;
    private final Set<String> secureProperties;
    private final boolean overrideMaintenanceMode;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    ProcessRequestSpec(
                       String userId,
                       UUID environmentId,
                       Map<String, String> properties,
                       Map<String, String> externalSecretProps,
                       Set<String> secureProperties,
                       boolean overrideMaintenanceMode) {

        this.userId = userId;
        // getClass() acts as a null check, and each reference field below is checked the same way.
        // The maps and the set are stored as passed, so the getters return the caller's own
        // collections.
        this.userId.getClass();

        this.environmentId = environmentId;
        this.environmentId.getClass();

        this.properties = properties;
        this.properties.getClass();

        this.externalSecretProps = externalSecretProps;
        this.externalSecretProps.getClass();

        this.secureProperties = secureProperties;
        this.secureProperties.getClass();

        this.overrideMaintenanceMode = overrideMaintenanceMode;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Instance data methods

    public UUID getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public UUID getEnvironmentId() {
        return environmentId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getExternalSecretProps() {
        return this.externalSecretProps;
    }

    public Set<String> getSecureProperties() {
        return secureProperties;
    }

    public boolean isOverrideMaintenanceMode() {
        return overrideMaintenanceMode;
    }
}
