/*
 * One open-file operation: opens a reader from the factory, looks the sanitized path up and
 * returns that item's content with its metadata. The returned stream closes the reader when it is
 * closed; a missing path closes the reader at once and throws FileNotFoundException.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public class CodestationServiceImplOpenFile {
    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final AggregateReaderFactory readerFactory;
    private final UUID artifactSetId;
    private final String path;

    public CodestationServiceImplOpenFile(ArtifactSetManager asm, BlobManager bm,
            AggregateReaderFactory readerFactory, UUID artifactSetId, String path) {
        this.asm = Objects.requireNonNull(asm);
        this.bm = Objects.requireNonNull(bm);
        this.readerFactory = Objects.requireNonNull(readerFactory);
        this.artifactSetId = Objects.requireNonNull(artifactSetId);
        this.path = FileMetadata.sanitizePath(path);
    }

    public CodestationInputStream run() throws IOException {
        AggregateReader reader = readerFactory.open(artifactSetId);
        boolean ok = false;
        try {
            AggregateInputStream in = reader.read(path);
            if (in == null) {
                throw new FileNotFoundException(String.format(
                        "No such file: artifactSetId=%s path=%s", artifactSetId, path));
            }
            CodestationInputStream result =
                    new CodestationInputStream(FileMetadata.fromAggregateItem(in.getItem()), in, reader);
            ok = true;
            return result;
        }
        finally {
            if (!ok) {
                reader.close();
            }
        }
    }
}
