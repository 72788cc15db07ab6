/*
 * Tests the lock file that caps how many changes each released version may have.
 * DbLockFileCreator.main writes a lock from a directory of change sets, and UpgradeChecker.main
 * checks change sets against a lock. writeChangeSet builds minimal change sets with a given
 * release and range of change numbers. In the first test, the security and preupgrade sets leave
 * no entry in the lock.
 */
package com.torrotix.cm.db.updater.upgradecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeCheckerTest {
    @TempDir
    Path dir;

    @Test
    void lockFileHoldsHighestChangeAndCheckerRefusesChangesPastIt() throws Exception {
        writeChangeSet("upgrade_sql_1.0.xml", "1.0", 1, 2);
        writeChangeSet("upgrade_sql_1.1.xml", "1.1", 1, 3);
        writeChangeSet("upgrade_sql_security.xml", "security", 1, 9);
        writeChangeSet("preupgrade_sql.xml", "preupgrade", 1, 7);
        Path lock = dir.resolve("db-upgrade-limits.lock");

        DbLockFileCreator.main(new String[] {"1.1", lock.toString(), dir.toString()});
        // The first argument becomes the branch line, and each listed version maps to its highest
        // change number: 2 for 1.0 and 3 for 1.1.
        assertEquals("branch=1.1\n1.0=2\n1.1=3\n", Files.readString(lock));
        UpgradeChecker.main(new String[] {lock.toString(), dir.toString()});

        // the current branch may grow; a released version may not
        writeChangeSet("upgrade_sql_1.1.xml", "1.1", 1, 4);
        // 1.1 is the branch, so raising it to 4 changes still passes.
        UpgradeChecker.main(new String[] {lock.toString(), dir.toString()});
        // 1.0 is not the branch and is locked at 2, so a third change makes the checker throw.
        writeChangeSet("upgrade_sql_1.0.xml", "1.0", 1, 3);
        Exception e = assertThrows(Exception.class,
            () -> UpgradeChecker.main(new String[] {lock.toString(), dir.toString()}));
        assertEquals("Version 1.0 has a maximum of 2 allowed changes, but 3 changes were found.", e.getMessage());
    }

    @Test
    void projectChangeSetsMatchTheirLockFile() throws Exception {
        // Uses the project's real Derby change sets, with the path taken relative to the working
        // directory. The lock regenerated with branch 7.0.0 must equal the committed one, apart
        // from leading and trailing whitespace.
        Path derby = Path.of("src/main/dist/db/derby");
        Path lock = dir.resolve("generated.lock");
        DbLockFileCreator.main(new String[] {"7.0.0", lock.toString(), derby.toString()});
        assertEquals(Files.readString(derby.resolve("db-upgrade-limits.lock")).trim(), Files.readString(lock).trim());
        UpgradeChecker.main(new String[] {derby.resolve("db-upgrade-limits.lock").toString(), derby.toString()});
    }

    @Test
    void refusesBadLockFiles() throws Exception {
        writeChangeSet("upgrade_sql_1.0.xml", "1.0", 1, 2);
        // Each case gives a lock file name, its content and the expected message fragment. The
        // cases are an unfilled branch placeholder, a version listed twice, and a lock with only a
        // branch line.
        String[][] cases = {
            {"placeholder", "branch=${branch}\n1.0=2\n", "Branch was incorrectly declared"},
            {"duplicate", "branch=1.1\n1.0=2\n1.0=2\n", "Duplicate versions: Version 1.0"},
            {"empty", "branch=1.0\n", "no valid allowed version upgrades"},
        };
        for (String[] c : cases) {
            Path lock = dir.resolve(c[0] + ".lock");
            Files.writeString(lock, c[1]);
            Exception e = assertThrows(RuntimeException.class,
                () -> UpgradeChecker.main(new String[] {lock.toString(), dir.toString()}));
            assertTrue(e.getMessage().contains(c[2]), c[0] + ": " + e.getMessage());
        }
        // A lock path that does not exist fails with NoSuchFileException, checked on its own
        // rather than among the RuntimeException cases.
        assertThrows(NoSuchFileException.class,
            () -> UpgradeChecker.main(new String[] {dir.resolve("none.lock").toString(), dir.toString()}));
    }

    /**
     * Writes changes from and to inclusive, each a trivial VALUES 1 statement, so the highest
     * change number is always to.
     */
    private void writeChangeSet(String name, String release, int from, int to) throws Exception {
        StringBuilder sb = new StringBuilder("<change-set release=\"" + release + "\">\n");
        for (int i = from; i <= to; i++) {
            sb.append("  <change number=\"").append(i).append("\"><sql>VALUES 1</sql></change>\n");
        }
        Files.writeString(dir.resolve(name), sb.append("</change-set>\n").toString());
    }
}
