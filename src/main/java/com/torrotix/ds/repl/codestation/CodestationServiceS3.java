/*
 * Serves Codestation reads of S3-stored content by building readers over the artifact set manager
 * and the blob manager, with a delegate service passed to the superclass. Each public method first
 * calls upgrade for the requested artifact set. It then either returns an ArtifactSetReaderS3 or
 * runs a one-shot add-to-zip or open-file operation.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImplAddToZip;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImplOpenFile;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.ds.repl.codestation.s3.AggregateReaderS3;
import com.torrotix.ds.repl.codestation.s3.ArtifactSetReaderS3;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Codestation service implementation for S3 content.
 */
public class CodestationServiceS3 extends CodestationServiceUCD {

    private final ArtifactSetManager artifactSetManager;
    private final BlobManager blobManager;

    public CodestationServiceS3(ArtifactSetManager artifactSetManager, BlobManager blobManager,
            CodestationService delegate) {
        super(delegate);
        this.artifactSetManager = artifactSetManager;
        // getClass() throws NullPointerException if either manager is null, so both are required.
        this.artifactSetManager.getClass();
        this.blobManager = blobManager;
        this.blobManager.getClass();
    }

    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter)
            throws IOException {
        upgrade(artifactSetId);
        return new ArtifactSetReaderS3(artifactSetManager, blobManager, artifactSetId, filter);
    }

    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix)
            throws IOException {
        upgrade(artifactSetId);
        // The reader factory ignores its argument and always builds an AggregateReaderS3 for this
        // artifact set with a null filter.
        new CodestationServiceImplAddToZip(artifactSetManager, blobManager,
                ignored -> new AggregateReaderS3(artifactSetManager, blobManager, artifactSetId,
                        null),
                artifactSetId, zip, pathPrefix).run();
    }

    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path)
            throws IOException {
        upgrade(artifactSetId);
        // Uses the same reader factory as addToZip, and returns the result of run directly.
        return new CodestationServiceImplOpenFile(artifactSetManager, blobManager,
                ignored -> new AggregateReaderS3(artifactSetManager, blobManager, artifactSetId,
                        null),
                artifactSetId, path).run();
    }
}
