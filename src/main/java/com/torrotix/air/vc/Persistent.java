/*
 * An object kept in the versioned configuration store. Its version-control state (path, commit,
 * relative version, dirty and deleted flags) lives in the PersistenceData it hands out; the
 * registered VCHelper turns the object itself into a document and back.
 */
package com.torrotix.air.vc;

import java.io.Serializable;

public interface Persistent
extends Serializable {

    /**
     * @return the version-control data of this object, never null
     */
    PersistenceData getPersistenceData();
}
