package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * Reads an archive and hands each entry to a Writer, in archive order.
 */
public abstract class Scanner {

    public abstract void scan(Writer writer) throws IOException;

    /**
     * The entry's name with "\" turned into "/" (some zip tools write Windows separators) and
     * leading "./" segments removed. Whether the name stays inside the destination is the
     * Writer's check.
     */
    protected String getEntryName(ArchiveEntry entry) throws IOException {
        String name = entry.getName();
        if (name == null || name.isEmpty()) {
            throw new PathConstructionException("archive entry without a name");
        }
        name = name.replace('\\', '/');
        while (name.startsWith("./")) {
            name = name.substring(2);
        }
        return name;
    }
}
