package com.torrotix.commons.util.agent;

public class AgentVersionHelper {
    
    /**
     * Compares versionString to the target version parts and returns true if the
     * version string is greater than OR EQUAL to the target version.
     * 
     * Compares as many parts as are given in the target. If versionString contains non-integer parts,
     * will return true regardless. Will end comparisons if either the target version parts or the
     * version string parts run out.
     * Ex: versionIsAtLeast("1.3.0", 1, 3) checks that the version is 1.3 or greater
     * 
     * @param versionString - The version string to compare to the target version parts
     * @param targetVersionParts - The required version
     * @return true if versionString is GREATER THAN OR EQUAL TO the target version
     */
    public static boolean versionIsAtLeast(String versionString, Integer... targetVersionParts) {
        // default to true, means that its either: a "snapshot" version OR
        // a newer agent and can assume if there is something wrong with 
        // the agent version string comparison
        boolean result = true;
        
        // Example: "19.2.0-SNAPSHOT" splits into "19", "2" and "0-SNAPSHOT". Only the last part
        // fails to parse.
        String[] versionPartsToCheck = versionString.split("\\.");
        
        // Only as many parts as the target gives are compared. Example: "1.3.0" against 1, 3
        // compares 1 and 3 and ignores the 0.
        for (int pos = 0; pos < targetVersionParts.length; pos++) {
            
            // end version parts we need to check
            if (versionPartsToCheck.length < pos + 1) {
                // Example: "2" against 2, 1 stops after the first part and returns true.
                break;
            }
            
            int checkVersionPart = 0;
            
            // An empty string also lands in the catch below, since it splits into one empty part.
            // That gives true.
            try {
                checkVersionPart = Integer.valueOf(versionPartsToCheck[pos]);
            }
            catch (NumberFormatException e) {
                // Expected flow path,
                // will hit this block for snapshot agents that have numbers AND letters,
                // like 19.2.0-SNAPSHOT
                return result;
            }
            
            // The first part that differs decides the result. Example: "1.2.9" against 1, 3
            // returns false at 2 < 3.
            if (checkVersionPart > targetVersionParts[pos]) {
                result = true;
                break;
            }
            else if (checkVersionPart < targetVersionParts[pos]) {
                result = false;
                break;
            }
        }
        // Reached when every compared part is equal, so equal versions return true.
        return result;
    }
}
