/*
 * Writes a lock file that records the highest change number for each version found in an upgrade
 * XML folder. main takes the branch name, the output path and the upgrades folder, in that order.
 * It hands the writer and a DbXmlReader to generateLockFile, which writes a branch line and then
 * one version line per entry.
 */
package com.torrotix.cm.db.updater.upgradecheck;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

import org.xml.sax.SAXException;

/**
 * Creates the db-upgrade-limits.lock file.
 */
public class DbLockFileCreator {
    private final String branchName;
    private final Writer writer;
    private final DbXmlReader reader;

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are accepted; any other count prints the usage text and exits
        // with status 1.
        if (args.length > 3 || args.length < 3) {
            System.out.println("Usage: java DbLockFileCreator branchName lockFilePath dbUpgradesFolder");
            System.exit(1);
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(args[1])))) {
            new DbLockFileCreator(args[0], writer, new DbXmlReader(new File(args[2]))).generateLockFile();
            System.out.printf("db-upgrade-limits.lock generated at %s%n", args[1]);
        }
    }

    public DbLockFileCreator(String branchName, Writer writer, DbXmlReader reader) {
        this.reader = Objects.requireNonNull(reader);
        this.branchName = Objects.requireNonNull(branchName);
        this.writer = Objects.requireNonNull(writer);
    }

    public void generateLockFile() throws SAXException, IOException{
        SortedMap<Version, Integer> changes = reader.getCurrentChanges();
        // The branch line comes first, then versions in ascending map order; e.g. branch 5.2 with
        // counts 12 and 3 gives branch=5.2, 5.1=12, 5.2=3.
        writer.write("branch=" + branchName + "\n");
        for (Map.Entry<Version, Integer> ent : changes.entrySet()) {
            Version key = ent.getKey();
            writer.write(String.format("%s=%d\n", key.getVersionName(), ent.getValue()));
        }
    }
}
