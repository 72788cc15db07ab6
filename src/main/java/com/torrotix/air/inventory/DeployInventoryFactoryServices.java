/*
 * Hands DeployInventoryFactory its transaction manager and its four updater holders, so the
 * factory can be built with other implementations. getTxManager looks the manager up on every
 * call, and each create method returns a new SessionLocal tied to UDTxManagerReference.INSTANCE,
 * so every factory gets its own holders.
 */
package com.torrotix.air.inventory;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.persistence.hibernate.TxManager;

/**
 * Provides injectable dependencies for {@link DeployInventoryFactory}.  Package-private enough
 * that it's invisible to users.
 */
class DeployInventoryFactoryServices {

    TxManager getTxManager() {
        return UDTxManagerLookup.get();
    }

    SessionLocal<DesiredInventoryUpdater> createSessionLocalDIU() {
        return new SessionLocal<DesiredInventoryUpdater>(UDTxManagerReference.INSTANCE);
    }

    SessionLocal<EnvironmentPropertyInventoryUpdater> createSessionLocalEPIU() {
        return new SessionLocal<EnvironmentPropertyInventoryUpdater>(UDTxManagerReference.INSTANCE);
    }

    SessionLocal<ResourceConfigInventoryUpdater> createSessionLocalRCIU() {
        return new SessionLocal<ResourceConfigInventoryUpdater>(UDTxManagerReference.INSTANCE);
    }

    SessionLocal<ResourceInventoryUpdater> createSessionLocalRIU() {
        return new SessionLocal<ResourceInventoryUpdater>(UDTxManagerReference.INSTANCE);
    }
}
