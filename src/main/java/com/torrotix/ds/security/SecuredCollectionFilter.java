/*
 * Removes from a collection of secured objects those the current user may not see. Each object
 * answers for itself through UDSecured.hasRead, which goes through Authority and its per-user
 * cache, so filtering a list of objects that share resources costs few lookups.
 */
package com.torrotix.ds.security;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SecuredCollectionFilter {
    private static final Logger log = Logger.getLogger(SecuredCollectionFilter.class);

    /**
     * Removes, in place, every element the current user lacks read permission on. Null elements
     * are removed as well. The collection must support removal through its iterator.
     *
     * @param items the objects to filter
     * @return the number of elements removed
     */
    public int filterOnReadPermission(Collection<? extends UDSecured> items) {
        int removed = 0;
        if (items != null) {
            Iterator<? extends UDSecured> it = items.iterator();
            while (it.hasNext()) {
                UDSecured item = it.next();
                if (item == null || !item.hasRead()) {
                    it.remove();
                    removed++;
                }
            }
        }
        if (removed > 0 && log.isDebugEnabled()) {
            log.debug("Removed " + removed + " object(s) without read permission");
        }
        return removed;
    }
}
