/*
 * Compares the highest change number found for each version in the upgrade XMLs with the count
 * recorded in the lock file, and fails on the first mismatch. main takes the lock path first and
 * the upgrades folder second. validateUpgrades gathers both maps, then checkVersionLimits walks
 * the lock entries in version order and skips the one marked current.
 */
package com.torrotix.cm.db.updater.upgradecheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.Objects;

/**
 * Checks that the DB upgrade XMLs contain exactly the number of changes allowed by the lock file,
 * for every version except the one marked as the current branch.
 */
public class UpgradeChecker {
    private final DbLockManager manager;
    private final DbXmlReader reader;

    /**
     * Checked exception for a count mismatch; it propagates out of validateUpgrades, which is
     * declared to throw Exception.
     */
    class InvalidUpgradeException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidUpgradeException(String format) {
            super(format);
        }
    };

    public static void main(String[] args) throws Exception {
        new UpgradeChecker(new DbXmlReader(new File(args[1])), new DbLockManager(new File(args[0]))).validateUpgrades();
    }

    UpgradeChecker(DbXmlReader reader, DbLockManager manager) {
        this.reader = Objects.requireNonNull(reader);
        this.manager = Objects.requireNonNull(manager);
    }

    public void validateUpgrades() throws Exception {
        try {
            Map<Version, Integer> actualChanges = reader.getCurrentChanges();
            Map<Version, Integer> allowedChanges = manager.getVersionUpgradeLimits();
            checkVersionLimits(allowedChanges, actualChanges);
        }
        catch (FileNotFoundException | NoSuchFileException ex) {
            // A missing-file exception from either read is rethrown unchecked, with the original
            // as its cause.
            throw new RuntimeException("No db-upgrade-limits.lock found. Use ant generate-dblimits -Dbranch=<branch name> to make one", ex);
        }
    }

    private void checkVersionLimits(Map<Version, Integer> allowedChanges, Map<Version, Integer> actualChanges) throws Exception {
        for (Map.Entry<Version, Integer> ent : allowedChanges.entrySet()) {
            Version version = ent.getKey();
            Integer allowed = allowedChanges.get(version);
            // This is null when the lock lists a version that no scanned XML file provides; the
            // check below then fails and the message prints null.
            Integer actual = actualChanges.get(version);

            // The current branch's count is not compared, so its XMLs may differ from the lock.
            if (version.isCurrent()){
                System.out.printf("Version %s is marked as the current branch, skipping it.%n", version.getVersionName());
                continue;
            }

            // Exact equality is required, so fewer changes fail as well as more. A version file
            // with no change elements counts as Integer.MIN_VALUE.
            if (!allowed.equals(actual)) {
                throw new InvalidUpgradeException(String.format("Version %s has a maximum of %d allowed changes, but %d changes were found.",
                                                        version.getVersionName(),
                                                        allowed,
                                                        actual));
            }
        }
        // Versions found only in the XMLs and not in the lock are never examined.
        System.out.println("Upgrade checking completed successfully.");
    }
}
