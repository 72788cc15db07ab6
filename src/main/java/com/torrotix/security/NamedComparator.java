/*
 * Orders Named objects by name, ignoring case first and then by exact text so the order is stable
 * for names that differ only in case. Null objects and null names sort after all others.
 */
package com.torrotix.security;

import java.io.Serializable;
import java.util.Comparator;

public class NamedComparator implements Comparator<Named>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Named o1, Named o2) {
        String name1 = o1 == null ? null : o1.getName();
        String name2 = o2 == null ? null : o2.getName();

        int result;
        if (name1 == null && name2 == null) {
            result = 0;
        }
        else if (name1 == null) {
            result = 1;
        }
        else if (name2 == null) {
            result = -1;
        }
        else {
            result = name1.compareToIgnoreCase(name2);
            if (result == 0) {
                result = name1.compareTo(name2);
            }
        }
        return result;
    }
}
