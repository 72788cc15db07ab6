/*
 * Enforces maintenance mode for an operation unless the user holds the Run Processes in
 * Maintenance Mode action. Users with that action bypass the check. Everyone else is passed to
 * SystemConfiguration.checkMaintenanceMode with the caller's message.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

import java.util.Objects;

public class MaintenanceModeHelper {


    private final SecuritySchemaHelper securitySchemaHelper;
    private final SystemConfiguration systemConfiguration;

    public MaintenanceModeHelper() {
        this(SecuritySchemaHelper.getInstance(), SystemConfiguration.getInstance());
    }

    public MaintenanceModeHelper(SecuritySchemaHelper securitySchemaHelper, SystemConfiguration systemConfiguration) {
        this.securitySchemaHelper = securitySchemaHelper;
        Objects.requireNonNull(securitySchemaHelper);

        this.systemConfiguration = systemConfiguration;
        Objects.requireNonNull(systemConfiguration);
    }

    public void checkMaintenanceMode(String message) {
        // Uses the user bound to the current request through UserLookup.
        checkMaintenanceMode(UserLookup.getUser(), message);
    }

    public void checkMaintenanceMode(SecurityUser user, String message) {
        // The check against SystemConfiguration runs only when the permission lookup returns
        // false.
        if (!securitySchemaHelper.hasAction("Run Processes in Maintenance Mode", null, user)) {
            systemConfiguration.checkMaintenanceMode(message);
        }
    }
}
