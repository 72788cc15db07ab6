/*
 * Holds the values read by DatabaseAccess.loadDatabaseInfo: the product name, a schema stamp, and
 * a read-only map from release name to schema version. A lookup of a missing release yields 0, and
 * the newest release is found by comparing the numeric parts of names that start with n1_.
 */
package com.torrotix.ds.tools.utils.db;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

public class DatabaseInfo {
    private final String databaseProductName;
    private final String schemaDatabaseVersion;
    private final Map<String,Integer> schemaVersions;

    DatabaseInfo(
            String databaseProductName,
            String schemaDatabaseVersion,
            Map<String,Integer> schemaVersions) {
        this.databaseProductName = databaseProductName;
        this.schemaDatabaseVersion = schemaDatabaseVersion;
        // The map is wrapped rather than copied, so callers of getSchemaVersions cannot change it
        // through this object.
        this.schemaVersions = Collections.unmodifiableMap(schemaVersions);
    }


    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getSchemaDatabaseVersion() {
        return schemaDatabaseVersion;
    }

    public int getSchemaVersion(String release) {
        if (release == null) {
            throw new NullPointerException("release");
        }

        // A release that is absent from the map reads as version 0 instead of throwing.
        Integer version = getSchemaVersions().get(release);
        if (version == null) {
            return 0;
        }
        return version;
    }

    public String getLatestRelease() {
        // Sorting with the reversed comparator puts the highest version first; the method returns
        // null when no key starts with n1_.
        String latestRelease = getSchemaVersions().keySet().stream()
            .filter(s -> s.startsWith("n1_"))
            .sorted(new SchemaVersionComparator().reversed())
            .findFirst()
            .orElse(null);

        return latestRelease;
    }

    public boolean isSchemaVersionAtLeast(String threeDigVerNumber, int expected) {
        // For example, ("6.2.1", 4) looks up n1_6.2.1 and is true when its stored version is 4 or
        // more.
        String releaseName = "n1_" + threeDigVerNumber;
        int svn = getSchemaVersion(releaseName);
        return svn >= expected;
    }

    public Map<String,Integer> getSchemaVersions() {
        return schemaVersions;
    }

    static class SchemaVersionComparator implements Comparator<String> {
        @Override
        public int compare(String v1, String v2) {
            // For example, n1_6.10 against n1_6.2 becomes [6,10] against [6,2], so it sorts after
            // n1_6.2 even though it sorts before it as plain text.
            int[] v1x = versionize(strip(v1));
            int[] v2x = versionize(strip(v2));
            return compareVersions(v1x, v2x);
        }

        private String strip(String s) {
            // strips the "n1_" version prefix
            return s.trim().substring("n1_".length());
        }

        private int[] versionize(String s) {
            String[] parts = s.split(Pattern.quote("."));
            int[] version = new int[parts.length];
            for (int i=0; i<parts.length; ++i) {
                // Any non-numeric part, as in n1_6.2a, throws NumberFormatException out of the
                // sort.
                version[i] = Integer.parseInt(parts[i]);
            }
            return version;
        }

        private int compareVersions(int[] v1, int[] v2) {
            int len = Math.min(v1.length, v2.length);
            for (int i=0; i<len; ++i) {
                int cmp = Integer.compare(v1[i], v2[i]);
                if (cmp != 0) {
                    return cmp;
                }
            }
            // When all shared parts are equal, the longer version wins, so n1_6.1 sorts before
            // n1_6.1.0.
            return Integer.compare(v1.length, v2.length);
        }
    }
}
