package com.torrotix.commons.util.redaction;

import java.util.Comparator;

/**
 * Compares two strings to sort by descending length.
 */
class DescendingLengthComparator implements Comparator<String> {
    private String defaultStr(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null counts as an empty string, so it sorts last, and longer strings sort first.
     */
    public int compare(String o1, String o2) {
        o1 = defaultStr(o1);
        o2 = defaultStr(o2);
        return o2.length() - o1.length(); // Note reversal of comparison order
    }
}
