package com.torrotix.cm.db.updater.jaxb;

import java.util.Comparator;

/**
 * This class compares two XMLChangeSet releases to determine ordering
 */
public class XMLChangeSetComparator implements Comparator<XMLChangeSet> {

    /**
     * @see Comparator#compare(Object, Object)
     */
    public int compare(XMLChangeSet o1, XMLChangeSet o2) {
        // Null releases sort before any named release, and two nulls compare equal. Names compare
        // ignoring case, so "R1" equals "r1".
        if (o1.getRelease() != null) {
            if (o2.getRelease() == null) {
                return 1;
            }
            return o1.getRelease().compareToIgnoreCase(o2.getRelease());
        }
        if (o2.getRelease() == null) {
            return 0;
        }
        return -1;
    }

}
