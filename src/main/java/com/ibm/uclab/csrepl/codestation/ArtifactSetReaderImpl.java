/*
 * Reads an artifact set through an aggregate reader that initReader opens on first use; the
 * default reads blobs one item at a time through the blob manager, and subclasses may open
 * another kind of reader. Each artifact comes back with its FileMetadata.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateReader;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public class ArtifactSetReaderImpl implements ArtifactSetReader {
    protected final ArtifactSetManager artifactSetManager;
    protected final BlobManager blobManager;
    protected final UUID artifactSetId;
    protected final Filter filter;

    /** Null until initReader runs, and again after close. */
    protected AggregateReader reader;

    private boolean closed;

    public ArtifactSetReaderImpl(ArtifactSetManager artifactSetManager, BlobManager blobManager,
            UUID artifactSetId, Filter filter) throws IOException {
        this.artifactSetManager = Objects.requireNonNull(artifactSetManager);
        this.blobManager = Objects.requireNonNull(blobManager);
        this.artifactSetId = Objects.requireNonNull(artifactSetId);
        this.filter = filter;
    }

    protected void initReader() throws IOException {
        if (reader == null) {
            reader = new AggregateReaderBM(artifactSetManager, blobManager, artifactSetId, filter);
        }
    }

    @Override
    public CodestationInputStream read() throws IOException {
        open();
        return wrap(reader.read());
    }

    @Override
    public CodestationInputStream read(String path) throws IOException {
        open();
        return wrap(reader.read(FileMetadata.sanitizePath(path)));
    }

    @Override
    public boolean isMetadataOnly() throws IOException {
        open();
        return reader.getTable().isMetaOnly();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        AggregateReader r = reader;
        reader = null;
        if (r != null) {
            r.close();
        }
    }

    private void open() throws IOException {
        if (closed) {
            throw new IllegalStateException("reader closed");
        }
        initReader();
    }

    private static CodestationInputStream wrap(AggregateInputStream in) {
        if (in == null) {
            return null;
        }
        return new CodestationInputStream(FileMetadata.fromAggregateItem(in.getItem()), in);
    }
}
