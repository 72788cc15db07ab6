/*
 * Refuses to let an object already marked deleted become dirty, and throws a TranslatableException
 * that names its path. The persistence data must be non-null here.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;

public class DeletedDirtyInterceptor implements DirtyInterceptor {
    
    @Override
    public void interceptDirty(Persistent obj) {
        PersistenceData persistenceData = obj.getPersistenceData();
        if (persistenceData.isDeleted()) {
            throw new TranslatableException("Cannot change deleted object: %s", persistenceData.getPath());
        }
    }

}
