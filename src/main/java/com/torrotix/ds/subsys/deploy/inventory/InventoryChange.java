/*
 * A change a deployment makes to the inventory: a version of a component gains (ADD) or loses
 * (REMOVE) an inventory status. ChangeSelection says which versions an application process applies
 * its inventory change to.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.status.Status;

public interface InventoryChange {

    /**
     * Whether the status is given to or taken from the version.
     */
    public static enum ChangeType {
        ADD,
        REMOVE
    }

    /**
     * Which versions of a component an application process changes the inventory of.
     */
    public static enum ChangeSelection {
        /** every version the request deploys */
        ALL_SELECTED,
        /** the versions the request deploys that do not yet have the status */
        ALL_SELECTED_WITHOUT_STATUS,
        /** the versions the request deploys that already have the status */
        ALL_SELECTED_WITH_STATUS,
        /** every version in the inventory that has the status */
        ALL_WITH_STATUS,
        /** every version in the inventory that is not in the request's snapshot */
        ALL_NOT_IN_SNAPSHOT
    }

    /**
     * @return ADD or REMOVE, or null if the change records no status change
     */
    ChangeType getChangeType();

    Component getComponent();

    /**
     * @return the version changed, or null if it is not known yet
     */
    Version getVersion();

    /**
     * @return the inventory status given or taken, or null
     */
    Status getStatus();
}
