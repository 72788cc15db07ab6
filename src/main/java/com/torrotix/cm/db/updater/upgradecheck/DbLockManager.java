/*
 * Parses a lock file of key=value lines into a sorted map from each version to its allowed change
 * count, and treats the single branch line specially. The file is read once in the constructor.
 * Each call to getVersionUpgradeLimits reparses those lines and flags the version whose name
 * equals the branch as current.
 */
package com.torrotix.cm.db.updater.upgradecheck;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DbLockManager {
    private final List<String> lines;

    public DbLockManager(File lock) throws IOException {
        lines = Files.readAllLines(lock.toPath());
    }

    /**
     * Reads the db-upgrade-limits.lock file and populates a map with the version numbers (e.g. 5.1,
     * 5.1.1, 5.1.2) as the keys and maximum allowed db upgrades as the values.
     *
     * @return a map containing version numbers with the maximum amount of allowed db upgrades
     */
    public SortedMap<Version, Integer> getVersionUpgradeLimits() {
        SortedMap<Version, Integer> allowedVersionUpgrades = new TreeMap<>();
        String currentBranch = null;
        List<String> versions = new ArrayList<>();

        for (String currentLine : lines) {
            // Each line is split on '='; a non-branch line with no '=' has no second part and
            // fails with an index error.
            String[] parts = currentLine.split("=");
            String version = parts[0].trim();

            // Duplicates are detected on the exact trimmed key text, so 5.1 listed twice fails
            // here, while 5.1 and 5.1.0 pass this check.
            if (versions.contains(version)) {
                throw new RuntimeException("Duplicate versions: Version " + version + " has multiple entries in the "
                                                                                          + "db-limits file.");
            }
            versions.add(version);

            if (!"branch".equalsIgnoreCase(version)) {
                int allowedChanges = Integer.parseInt(parts[1].trim());
                allowedVersionUpgrades.put(new Version(version), allowedChanges);
            }
            else {
                if (currentBranch != null) {
                    throw new RuntimeException("Multiple branches found.");
                }
                currentBranch = parts[1].trim();
                // The literal ${branch} is an unsubstituted placeholder, so the file is rejected.
                if (currentBranch.equals("${branch}")) {
                    throw new RuntimeException("Branch was incorrectly declared. Run ant generate-dblimits -Dbranch=<branch number>");
                }
            }
        }

        if (currentBranch != null) {
            // The branch value must itself parse as a Version, or this throws. The matching key is
            // flagged in place, and map order is unaffected because ordering uses only the
            // computed number.
            Version currentVersion = new Version(currentBranch);
            for (Version v : allowedVersionUpgrades.keySet()) {
                if (v.equals(currentVersion)) {
                    v.setCurrent(true);
                }
            }
        }

        // A file that holds only a branch line also fails here.
        if (allowedVersionUpgrades.isEmpty()) {
            throw new RuntimeException("db-limits file has no valid allowed version upgrades");
        }
        return allowedVersionUpgrades;
    }
}
