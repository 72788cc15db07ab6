/*
 * Orders changes by ascending number: numbers 3 and 5 give -2, so 3 sorts first.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLChange;

import java.util.Comparator;

public class XMLChangeComparator implements Comparator<XMLChange> {

    public int compare(XMLChange o1, XMLChange o2) {
        return o1.getNumber() - o2.getNumber();
    }
}
