/*
 * Feeds the inherited permission-creation upgrade a fixed pair of action ids, returning the
 * existing one from getExistingActionId and the new one from getNewActionId, with both
 * constructors only delegating to the superclass.
 */
package com.torrotix.ds.upgrade.upgrade800;

import com.torrotix.ds.upgrade.AbstractPermissionCreationUpgrade;

import java.util.function.Consumer;

public class EnvironmentTemplateManageCleanupUpgrade extends AbstractPermissionCreationUpgrade {

    private static final String ENV_TEMP_EDIT_BASIC_SETTINGS_ACTION_ID = "20000000000000000000000000210006";
    private static final String ENV_TEMP_MANAGE_CLEANUP_ACTION_ID = "2000000000000000000000000021000c";

    public EnvironmentTemplateManageCleanupUpgrade() {
        super();
    }

    /**
     * Passes the idTracker consumer to the superclass, while the no-argument public constructor
     * calls super() without one.
     */
    protected EnvironmentTemplateManageCleanupUpgrade(Consumer<String> idTracker) {
        super(idTracker);
    }

    @Override
    public String getExistingActionId() {
        return ENV_TEMP_EDIT_BASIC_SETTINGS_ACTION_ID;
    }

    @Override
    public String getNewActionId() {
        return ENV_TEMP_MANAGE_CLEANUP_ACTION_ID;
    }
}
