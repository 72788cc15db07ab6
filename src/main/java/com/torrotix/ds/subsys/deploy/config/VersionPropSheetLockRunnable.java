/*
 * Locks the property sheets of a deployed version: each sheet's definition is pinned at its
 * current version, which makes the sheet a locked version whose edits are refused while the server
 * enforces deployed version integrity. Queued as post-commit work when a
 * deployment uses the version; it runs in its own transaction. The "backlinks" sheet is left
 * editable.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import org.apache.log4j.Logger;

public class VersionPropSheetLockRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(VersionPropSheetLockRunnable.class);

    private final String propSheetGroupPath;

    public VersionPropSheetLockRunnable(PropSheetGroup propSheetGroup) {
        this.propSheetGroupPath = propSheetGroup.getPersistenceData().getPath();
    }

    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        SecurityUser user = UserLookup.getUser();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                PropSheetGroup group = PropSheetGroupFactoryRegistry.getFactory()
                        .getPropSheetGroupForHandle(new Handle(propSheetGroupPath, -1));
                if (group != null) {
                    for (PropSheet propSheet : group.getPropSheetSet()) {
                        PropSheetDef def = propSheet.getPropSheetDef();
                        if (!Version.BACKLINKS_SHEET_NAME.equals(propSheet.getName())
                                && def != null && def.isVersioned()
                                && !propSheet.isLockedVersion()) {
                            // Pinning the definition at its current version is what marks the
                            // sheet as a locked version.
                            propSheet.setPropSheetDef(def, true);
                        }
                    }
                }
            }
            finally {
                UserLookup.setUser(user);
            }
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed to lock the property sheets at " + propSheetGroupPath, e);
        }
        finally {
            txman.forceEnd();
        }
    }
}
