/*
 * One add-to-zip operation: reads every item of the set in table order through a reader from the
 * factory and writes it as a zip entry named pathPrefix + path. Directories end with "/", symlinks
 * are stored as Unix symlink entries whose content is the target, and files carry their bytes.
 * Unix modes and modification times are kept. Metadata-only items have no bytes and are left out.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateReader;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.UnixStat;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class CodestationServiceImplAddToZip {
    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final AggregateReaderFactory readerFactory;
    private final UUID artifactSetId;
    private final ZipArchiveOutputStream zip;
    private final String pathPrefix;

    public CodestationServiceImplAddToZip(ArtifactSetManager asm, BlobManager bm,
            AggregateReaderFactory readerFactory, UUID artifactSetId, ZipArchiveOutputStream zip,
            String pathPrefix) {
        this.asm = Objects.requireNonNull(asm);
        this.bm = Objects.requireNonNull(bm);
        this.readerFactory = Objects.requireNonNull(readerFactory);
        this.artifactSetId = Objects.requireNonNull(artifactSetId);
        this.zip = Objects.requireNonNull(zip);
        this.pathPrefix = normalizePrefix(pathPrefix);
    }

    public void run() throws IOException {
        try (AggregateReader reader = readerFactory.open(artifactSetId)) {
            AggregateInputStream in;
            while ((in = reader.read()) != null) {
                try {
                    addEntry(in.getItem(), in);
                }
                finally {
                    in.close();
                }
            }
        }
    }

    private void addEntry(AggregateItem item, AggregateInputStream in) throws IOException {
        if (item.isMetaOnly() || item.getPath().isEmpty()) {
            return;
        }
        String name = pathPrefix + item.getPath();
        ZipArchiveEntry entry;
        if (item.isDirectory()) {
            entry = new ZipArchiveEntry(name + "/");
            entry.setUnixMode(UnixStat.DIR_FLAG | modeOr(item, UnixStat.DEFAULT_DIR_PERM));
        }
        else if (item.isSymlink()) {
            entry = new ZipArchiveEntry(name);
            entry.setUnixMode(UnixStat.LINK_FLAG | modeOr(item, UnixStat.DEFAULT_LINK_PERM));
        }
        else {
            entry = new ZipArchiveEntry(name);
            entry.setUnixMode(UnixStat.FILE_FLAG | modeOr(item, UnixStat.DEFAULT_FILE_PERM));
            entry.setSize(item.getLength());
        }
        if (item.getLastModified() > 0) {
            entry.setTime(item.getLastModified());
        }
        zip.putArchiveEntry(entry);
        if (!item.isDirectory()) {
            in.transferTo(zip);
        }
        zip.closeArchiveEntry();
    }

    private static int modeOr(AggregateItem item, int dflt) {
        Integer mode = item.getUnixMode();
        return (mode == null) ? dflt : (mode & 07777);
    }

    /**
     * A null or empty prefix adds nothing; any other prefix is used as a directory, e.g. "app"
     * becomes "app/".
     */
    private static String normalizePrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return "";
        }
        String p = prefix.replace('\\', '/');
        return p.endsWith("/") ? p : p + "/";
    }
}
