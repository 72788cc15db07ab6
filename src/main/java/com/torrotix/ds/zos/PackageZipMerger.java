/*
 * Writes a single tar stream to the given output holding the contents of each version's stored
 * "package.zip" archive, read as tar. Versions are visited in list order and, for each entry path,
 * only the first occurrence is written, so the earliest version in the list wins. The tar output
 * is created around the given stream and closed when merge returns.
 */
package com.torrotix.ds.zos;

import static java.util.Objects.requireNonNull;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.util.file.FileFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class PackageZipMerger {

    private final List<Version> orderedVersionList;
    private final FileFactory ff;
    private final OutputStream os;
    private final CodestationService cs;

    public PackageZipMerger(List<Version> newestFirstVersionList, OutputStream os) {
        this(newestFirstVersionList, os, FactoryLookup.getFileFactory(), CodestationServiceLookup.get());
    }

    PackageZipMerger(List<Version> newestFirstVersionList, OutputStream os, FileFactory ff,
            CodestationService cs) {
        this.orderedVersionList = requireNonNull(newestFirstVersionList);
        this.ff = requireNonNull(ff);
        this.os = requireNonNull(os);
        this.cs = requireNonNull(cs);
    }

    /**
     * Should be called once per instance, since it writes the whole merged archive to the stream
     * supplied at construction.
     */
    public void merge() throws IOException {
        try (TarArchiveOutputStream tos = ff.createTarArchiveOutputStream(os)) {
            merge0(tos);
        }
    }

    private void merge0(TarArchiveOutputStream tos) throws IOException {
        Set<String> pathsSeen = new HashSet<>();

        for (Version ver : orderedVersionList) {

            // A version whose archive stream comes back null is skipped; each non-null input is
            // closed once its entries are read.
            try (TarArchiveInputStream is = getPackageZip(ver)) {
                if (is == null) {
                    continue;
                }

                for (TarArchiveEntry tae = is.getNextTarEntry(); tae != null; tae = is.getNextTarEntry()) {

                    String path = tae.getName();

                    // add returns false for a path already written, so if the first and second
                    // versions both contain "lib/a.txt", only the first version's copy is kept.
                    if (pathsSeen.add(path)) {
                        // The input entry header is reused as is, so name, size and mode in the
                        // output match the source.
                        tos.putArchiveEntry(tae);
                        // Copies only the current entry's data, because the tar input stream stops
                        // reading at the end of that entry.
                        ff.copy(is, tos);
                        tos.closeArchiveEntry();
                    }
                }

            }

        }
    }

    private TarArchiveInputStream getPackageZip(Version version) throws IOException {
        // Opens the file named "package.zip" stored under the version's id in Codestation.
        InputStream csis = cs.openFile(version.getId(), "package.zip");
        return ff.createTarArchiveInputStream(csis);
    }
}
