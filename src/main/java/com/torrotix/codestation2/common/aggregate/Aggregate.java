/*
 * An aggregate on disk: the item table file "table" plus data files in the permanent directory,
 * with a scratch directory for work in progress. A writer starts from the table file as it is
 * (for instance a copy of a published table blob) and adds items whose bytes go to one new data
 * file. renameDataFiles renames data files, in the directory and in the table, which is how a
 * data file takes the id of the blob it was published as. Data file names starting with a dot are
 * special and name no real file; ".torrotix-zero" stands for bytes that were not stored.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;

public class Aggregate {
    public static final String ZERO_DATA_FILE = ".torrotix-zero";
    static final String TABLE_FILE_NAME = "table";

    private final File permDir;
    private final File tempDir;

    public Aggregate(File permDir, File tempDir) {
        this.permDir = Objects.requireNonNull(permDir).getAbsoluteFile();
        this.tempDir = Objects.requireNonNull(tempDir).getAbsoluteFile();
    }

    /**
     * True for data file names that name no real file: null, or names starting with a dot such as
     * ".torrotix-zero".
     */
    public static boolean isSpecialDataFile(String name) {
        return name == null || name.isEmpty() || name.startsWith(".");
    }

    public File getPermDir() {
        return permDir;
    }

    public File getTempDir() {
        return tempDir;
    }

    public File getTableFile() {
        return new File(permDir, TABLE_FILE_NAME);
    }

    public File getDataFile(String name) {
        if (isSpecialDataFile(name) || name.contains("/") || name.contains("\\") || TABLE_FILE_NAME.equals(name)) {
            throw new IllegalArgumentException("Not a data file name: " + name);
        }
        return new File(permDir, name);
    }

    /**
     * The table as stored in the table file; an empty table when the file does not exist.
     */
    public ItemTableRW readTable() throws IOException {
        ItemTableRW table = new ItemTableRW();
        File f = getTableFile();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                table.read(in);
            }
        }
        return table;
    }

    /**
     * Replaces the table file with the given table, through a scratch file so the table file is
     * never half written.
     */
    public void writeTable(ItemTableRW table) throws IOException {
        permDir.mkdirs();
        tempDir.mkdirs();
        File temp = File.createTempFile("table", ".tmp", tempDir);
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                table.write(out);
            }
            Files.move(temp.toPath(), getTableFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Opens a writer that starts from the current table file.
     */
    public AggregateWriter openWriter() throws IOException {
        permDir.mkdirs();
        tempDir.mkdirs();
        return new AggregateWriter(this, readTable());
    }

    /**
     * Renames data files from the map's keys to its values: items referring to an old name are
     * pointed at the new one and the table file is rewritten; a data file still present in the
     * directory is renamed too (a file already moved away, e.g. published as a blob, is skipped).
     */
    public void renameDataFiles(Map<String, String> renames) throws IOException {
        ItemTableRW table = readTable();
        boolean changed = false;
        for (AggregateItem item : table) {
            String newName = renames.get(item.getDataFileName());
            if (newName != null) {
                item.setDataFileName(newName);
                changed = true;
            }
        }
        for (Map.Entry<String, String> e : renames.entrySet()) {
            if (isSpecialDataFile(e.getKey()) || isSpecialDataFile(e.getValue())) {
                continue;
            }
            File from = getDataFile(e.getKey());
            if (from.exists()) {
                Files.move(from.toPath(), getDataFile(e.getValue()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (changed) {
            writeTable(table);
        }
    }
}
