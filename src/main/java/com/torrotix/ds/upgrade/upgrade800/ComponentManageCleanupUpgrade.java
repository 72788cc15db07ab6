/*
 * Supplies the inherited permission-creation upgrade with two fixed action ids:
 * getExistingActionId returns the existing one and getNewActionId the new one, while both
 * constructors only delegate to the superclass.
 */
package com.torrotix.ds.upgrade.upgrade800;

import com.torrotix.ds.upgrade.AbstractPermissionCreationUpgrade;

import java.util.function.Consumer;

public class ComponentManageCleanupUpgrade extends AbstractPermissionCreationUpgrade {

    private static final String COMP_EDIT_BASIC_SETTINGS_ACTION_ID = "20000000000000000000000000140006";
    private static final String COMP_MANAGE_CLEANUP_ACTION_ID = "2000000000000000000000000014000f";

    public ComponentManageCleanupUpgrade() {
        super();
    }

    /**
     * Hands the given idTracker consumer to the superclass, whereas the public constructor calls
     * super() without one.
     */
    protected ComponentManageCleanupUpgrade(Consumer<String> idTracker) {
        super(idTracker);
    }

    @Override
    public String getExistingActionId() {
        return COMP_EDIT_BASIC_SETTINGS_ACTION_ID;
    }

    @Override
    public String getNewActionId() {
        return COMP_MANAGE_CLEANUP_ACTION_ID;
    }
}
