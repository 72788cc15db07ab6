/*
 * The artifact store over an artifact set manager and a blob manager. Each set's content is one
 * aggregate published as two kinds of blobs: data blobs with the bytes and a table blob listing
 * the items, which the set's pointer names. Builders and assemblers work in scratch directories
 * under the stage directory ("builders" and "assemblers", emptied on start) and publish a new
 * table on commit. Deleting a set removes its pointer and then its table and data blobs.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTable;
import com.torrotix.codestation2.common.aggregate.ItemTableFiltered;
import com.torrotix.codestation2.common.aggregate.ItemTableRW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CodestationServiceImpl implements CodestationService {
    private static final Logger log = Logger.getLogger(CodestationServiceImpl.class);

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final File stageDir;
    private final AggregateReaderFactory readerFactory;

    public CodestationServiceImpl(ArtifactSetManager asm, BlobManager bm, File stageDir) {
        this.asm = Objects.requireNonNull(asm);
        this.bm = Objects.requireNonNull(bm);
        this.stageDir = Objects.requireNonNull(stageDir).getAbsoluteFile();
        this.readerFactory = id -> new AggregateReaderBM(this.asm, this.bm, id, null);
    }

    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException {
        return new CodestationServiceImplOpenFile(asm, bm, readerFactory, artifactSetId, path).run();
    }

    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException {
        return new ArtifactSetReaderImpl(asm, bm, artifactSetId, filter);
    }

    /**
     * A set without content adds no entries.
     */
    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix) throws IOException {
        if (asm.getBlobId(artifactSetId) == null) {
            return;
        }
        new CodestationServiceImplAddToZip(asm, bm, readerFactory, artifactSetId, zip, pathPrefix).run();
    }

    /**
     * A set without content has no metadata: the list is empty.
     */
    @Override
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException {
        List<FileMetadata> result = new ArrayList<>();
        ItemTableRW table = AggregateReaderBM.readTableOrNull(asm, bm, artifactSetId);
        if (table == null) {
            return result;
        }
        ItemTable view = new ItemTableFiltered(table, filter);
        for (AggregateItem item : view) {
            result.add(FileMetadata.fromAggregateItem(item));
        }
        return result;
    }

    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        ItemTableRW table = AggregateReaderBM.readTableOrNull(asm, bm, artifactSetId);
        UUID tableId = asm.removeBlobId(artifactSetId);
        if (tableId == null) {
            return;
        }
        bm.removeBlobLocal(tableId);
        if (table != null) {
            for (UUID dataId : getDataBlobIds(table)) {
                bm.removeBlobLocal(dataId);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Deleted artifact set: asid=" + artifactSetId + " table=" + tableId);
        }
    }

    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        return new ArtifactSetBuilderImpl(asm, bm, Objects.requireNonNull(artifactSetId), newScratchDir("builders"), false);
    }

    @Override
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) throws IOException {
        return new ArtifactSetAssemblerImpl(this, options, newScratchDir("assemblers"));
    }

    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        return new ArtifactSetBuilderImpl(asm, bm, Objects.requireNonNull(artifactSetId), newScratchDir("builders"), true);
    }

    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        ItemTableRW table = AggregateReaderBM.readTableOrNull(asm, bm, artifactSetId);
        return table != null && table.isMetaOnly();
    }

    /**
     * The table blob plus each distinct data blob, as the blob manager estimates them; blobs it
     * cannot find count 0, and a set without content is 0.
     */
    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        UUID tableId = asm.getBlobId(artifactSetId);
        if (tableId == null) {
            return 0L;
        }
        long total = Math.max(0L, bm.estimateDiskUsage(tableId));
        ItemTableRW table = AggregateReaderBM.readTableOrNull(asm, bm, artifactSetId);
        if (table != null) {
            for (UUID dataId : getDataBlobIds(table)) {
                total += Math.max(0L, bm.estimateDiskUsage(dataId));
            }
        }
        return total;
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        return asm.getGeoTags(artifactSetId);
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException {
        asm.setGeoTags(artifactSetId, geoTags);
    }

    @Override
    public void start() {
        stageDir.mkdirs();
        for (String scratch : new String[] {"builders", "assemblers"}) {
            File dir = new File(stageDir, scratch);
            try {
                // left over from a previous run
                FileUtils.deleteDirectory(dir);
            }
            catch (IOException e) {
                log.warn("Cannot clean codestation scratch directory: " + dir + ": " + e.getMessage());
            }
        }
        bm.start();
        asm.start();
    }

    @Override
    public void stop() {
        asm.stop();
        bm.stop();
    }

    private File newScratchDir(String kind) {
        return new File(new File(stageDir, kind), UUID.randomUUID().toString());
    }

    /**
     * The distinct data blob ids named by the table's items.
     */
    static Set<UUID> getDataBlobIds(ItemTable table) {
        Set<UUID> ids = new LinkedHashSet<>();
        for (AggregateItem item : table) {
            String name = item.getDataFileName();
            if (Aggregate.isSpecialDataFile(name)) {
                continue;
            }
            try {
                ids.add(UUID.fromString(name.trim()));
            }
            catch (IllegalArgumentException e) {
                log.warn("Invalid data blob id in table: " + name);
            }
        }
        return ids;
    }
}
