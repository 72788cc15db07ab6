/*
 * Wraps a process request spec and turns its stored user id and environment id back into entities
 * through the given factories. Each getter does a new lookup on every call. The constructor
 * rejects a null spec or factory.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.util.UUID;

/**
 * T lets subclasses get the concrete spec type back from getSpec without a cast.
 */
public class ProcessRequestSpecHelper <T extends ProcessRequestSpec> {

    private final T spec;

    private final UserFactory userFactory;

    private final EnvironmentFactory environmentFactory;

    ProcessRequestSpecHelper(T spec,
            UserFactory userFactory, EnvironmentFactory environmentFactory) {

        this.spec = spec;
        this.spec.getClass();

        this.userFactory = userFactory;
        this.userFactory.getClass();

        this.environmentFactory = environmentFactory;
        this.environmentFactory.getClass();
    }

    protected T getSpec() {
        return this.spec;
    }

    public SecurityUser getUser() {
        String userId = getSpec().getUserId();
        return userFactory.getUserById(userId);
    }

    public Environment getEnvironment() {
        UUID environmentId = getSpec().getEnvironmentId();
        return environmentFactory.getEnvironmentForIdWithoutSecurity(environmentId);
    }
}
