/*
 * Returns a new mutable list that names the single available feature, IMPORT_FINISHED.
 */
package com.torrotix.ds;

import java.util.ArrayList;
import java.util.List;

public final class Features {

    private Features() {
    }

    public static List<String> getAvailableFeatures() {
        List<String> result = new ArrayList<String>();
        
        result.add("IMPORT_FINISHED");
        
        return result;
    }
}
