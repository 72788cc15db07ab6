package com.torrotix.cm.db.updater.jaxb;

import java.util.Comparator;

/**
 * This class compares two XMLChange records to determine ordering
 */
public class XMLChangeComparator implements Comparator<XMLChange> {
    
    /**
     * @see Comparator#compare(Object, Object)
     */
    public int compare(XMLChange o1, XMLChange o2) {
        // Ascending by change number: 3 sorts before 7, and equal numbers compare as 0.
        return o1.getNumber() - o2.getNumber();
    }
}
