/*
 * Gathers the user, environment, maintenance override and properties for a process request spec
 * into a single BuilderState. Subclasses can supply a larger state through createState and reach
 * it through getState. validate checks that the user and environment are set and derives their
 * ids, and clone gives a copy whose collections are independent.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract builder for ProcessRequestSpec.
 */
abstract class ProcessRequestSpecBuilder {

    ///////////////////////////////////////////////////////////////////////////
    // Fields

    private BuilderState state = createState();

    ///////////////////////////////////////////////////////////////////////////
    // Constructors

    protected ProcessRequestSpecBuilder() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Configuration methods

    public void setUser(SecurityUser user) {
        // The null check comes after the assignment, so passing null leaves state.user null and
        // then throws NullPointerException.
        state.user = user;
        state.user.getClass();
    }

    public void setEnvironment(Environment environment) {
        state.environment = environment;
        state.environment.getClass();
    }

    public void setOverrideMaintenanceMode(boolean overrideMaintenanceMode) {
        state.overrideMaintenanceMode = overrideMaintenanceMode;
    }

    public void setProperty(String name, String value, boolean secure) {
        // Both name and value must be non-null. The secure flag is worked out again on each call,
        // so setting a name again with secure false removes it from secureProperties.
        name.getClass();
        value.getClass();

        state.properties.put(name, value);
        if (secure) {
            state.secureProperties.add(name);
        }
        else {
            state.secureProperties.remove(name);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Builder methods

    protected BuilderState createState() {
        return new BuilderState();
    }

    protected BuilderState getState() {
        return state;
    }

    ///////////////////////////////////////////////////////////////////////////
    // BuilderState

    /**
     * Internal state for the builder.
     */
    protected class BuilderState implements Cloneable {

        /**
         * Package-visible, so code in this package reads and writes these fields directly.
         */
        SecurityUser user;
        Environment environment;
        boolean overrideMaintenanceMode;
        Map<String, String> properties;
        Map<String, String> externalSecretProps;
        Set<String> secureProperties;
        /**
         * userId and environmentId stay null until validate copies them from user and environment.
         */
        String userId;
        UUID environmentId;

        BuilderState() {
            properties = new HashMap<String, String>();
            externalSecretProps = new HashMap<String, String>();
            secureProperties = new HashSet<String>();
        }

        /**
         * Example: with a user set but no environment, this throws IllegalStateException with
         * "environment is required", and userId is never filled in.
         */
        protected void validate() {
            if (user == null) {
                throw new IllegalStateException("user is required");
            }
            if (environment == null) {
                throw new IllegalStateException("environment is required");
            }
            userId = user.getId();
            environmentId = environment.getId();
        }

        @Override
        protected BuilderState clone() {
            try {
                // super.clone() copies fields shallowly. The collections are then copied so that
                // edits to the clone's properties do not reach this state, while user and
                // environment stay shared.
                BuilderState clone = (BuilderState) super.clone();
                clone.properties = new HashMap<String, String>(clone.properties);
                clone.externalSecretProps = new HashMap<String, String>(clone.externalSecretProps);
                clone.secureProperties = new HashSet<String>(clone.secureProperties);
                return clone;
            }
            catch (CloneNotSupportedException impossible) {
                throw new RuntimeException(impossible);
            }
        }
    }
}
