/*
 * Hibernate data access for CodestationPointer entities: it creates, loads and deletes pointers,
 * resolves a blob ID and builds IDMapping objects. The mapping queries return one row per pointer
 * and tag or status name, ordered by artifact set ID, and IDMappingResultTransformer folds
 * consecutive rows with the same ID into one mapping. getNextMappingPage pages through the
 * pointers by artifact set ID: it takes the ID to start after and returns up to 50 mappings.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

public class CodestationPointerFactory
        extends DatabaseFactory {

    private static final Logger log = Logger.getLogger(CodestationPointerFactory.class);
    
    private static final int IDMAPPING_PAGE_SIZE = 50;

    public CodestationPointerFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public CodestationPointer createPointer(UUID artifactSetId, UUID blobId) {
        CodestationPointer ptr = new CodestationPointer(artifactSetId, blobId);
        // The pointer is saved under the caller-supplied artifact set ID as its key, since the
        // entity declares no ID generator.
        getSession().save(ptr);
        return ptr;
    }

    public CodestationPointer getPointerForArtifactSetId(UUID artifactSetId) {
        return getSession().get(CodestationPointer.class, artifactSetId);
    }

    public UUID getBlobIdForArtifactSetId(UUID artifactSetId) {
        // The outer join keeps pointers that have no component version, so only pointers whose
        // component version is archived are excluded.
        TypedQuery<UUID> q = getSession().createQuery(
                "select " + 
                "  ptr.blobId " + 
                "from " + 
                "  CodestationPointer ptr " + 
                "  left outer join ptr.componentVersion ver " + 
                "where " + 
                "  ptr.artifactSetId = :artifactSetId " + 
                "  and (ver is null or ver.archived = false)", UUID.class);
        q.setParameter("artifactSetId", artifactSetId);
        return HBCompatUtil.uniqueResult(q);
    }

    public void deletePointer(CodestationPointer ptr) {
        getSession().delete(ptr);
    }

    public IDMapping getMapping(UUID artifactSetId) {
        artifactSetId.getClass();
        // A pointer qualifies when its component version is not archived or when it has a Java
        // package. The status join gives one row per status name, and these names become the
        // mapping's geo-tags. All rows share one ID, so the transformed list holds at most one
        // mapping before uniqueResult.
        TypedQuery<IDMappingResult> q = getSession().createQuery(
                "select " + 
                "  new com.torrotix.ds.repl.codestation.CodestationPointerFactory$IDMappingResult(" + 
                "    ptr.artifactSetId, " + 
                "    ptr.blobId, " + 
                "    status.statusName) " + 
                "from " + 
                "  CodestationPointer ptr " + 
                "  left outer join ptr.componentVersion ver " + 
                "  left outer join ptr.javaPackage pkg " + 
                "  left outer join ver.statuses status " + 
                "where " + 
                "  ptr.artifactSetId = :artifactSetId " + 
                "  and (ver.archived = false or pkg is not null)", IDMappingResult.class);
        q.setParameter("artifactSetId", artifactSetId);
        IDMappingResultTransformer transformer = new IDMappingResultTransformer(artifactSetId);
        List<IDMapping> list = transformer.transform(q.getResultList());
        return HBCompatUtil.uniqueResult(list);
    }

    public List<IDMapping> getNextMappingPage(UUID lastArtifactSetId) {
        if (log.isDebugEnabled()) {
            log.debug("Loading next mapping page: id=" + lastArtifactSetId);
        }
        TypedQuery<UUID> idQuery;
        // Keyset paging: when a previous ID is given, only larger artifact set IDs are selected,
        // and with null the first page starts from the lowest ID. Both queries use ascending order
        // and the same archived-or-package condition.
        if (lastArtifactSetId != null) {
            idQuery =
                    getSession().createQuery("select " + 
                            "  ptr.artifactSetId " + 
                            "from " + 
                            "  CodestationPointer ptr " + 
                            "  left outer join ptr.componentVersion ver " + 
                            "  left outer join ptr.javaPackage pkg " + 
                            "where " + 
                            "  ptr.artifactSetId > :lastArtifactSetId " + 
                            "  and (ver.archived = false or pkg is not null) " +
                            "order by " + 
                            "  ptr.artifactSetId asc", UUID.class);
            idQuery.setParameter("lastArtifactSetId", lastArtifactSetId);
        }
        else {
            idQuery =
                    getSession().createQuery("select " + 
                            "  ptr.artifactSetId " + 
                            "from " + 
                            "  CodestationPointer ptr " + 
                            "  left outer join ptr.componentVersion ver " + 
                            "  left outer join ptr.javaPackage pkg " + 
                            "where " + 
                            "  ver.archived = false or pkg is not null " + 
                            "order by " + 
                            "  ptr.artifactSetId asc", UUID.class);
        }
        // The ID page is limited before tags are joined, so the page size counts pointers, not tag
        // rows.
        idQuery.setMaxResults(IDMAPPING_PAGE_SIZE);
        List<UUID> ids = idQuery.getResultList();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loaded mapping IDs: id=%s n=%d", lastArtifactSetId, ids.size()));
        }
        // An empty page means no qualifying pointers remain after lastArtifactSetId, and the
        // caller receives an empty list.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Pad the ID list to a fixed size.
        while (ids.size() < IDMAPPING_PAGE_SIZE) {
            // For example, 12 IDs gain 38 null entries so that the IN list always has 50 values; a
            // null in an SQL IN list matches no row, so the padding adds no results.
            ids.add(null);
        }
        // The left join keeps a pointer with no tags as one row with a null tag name, which the
        // transformer skips, so that mapping gets no tags. Tag names are read here, while
        // getMapping reads version status names.
        TypedQuery<IDMappingResult> joinQuery =
                getSession().createQuery("select " + 
                        "  new com.torrotix.ds.repl.codestation.CodestationPointerFactory$IDMappingResult(" + 
                        "    ptr.artifactSetId, " + 
                        "    ptr.blobId, " + 
                        "    tag.name) " + 
                        "from " + 
                        "  CodestationPointer ptr " + 
                        "  left join ptr.tags tag " + 
                        "where " + 
                        "  ptr.artifactSetId in (:ids) " + 
                        "order by " + 
                        "  ptr.artifactSetId asc", IDMappingResult.class);
        joinQuery.setParameter("ids", ids);
        // lastArtifactSetId is used only in log messages; the transformer groups rows by the IDs
        // they contain.
        IDMappingResultTransformer transformer = new IDMappingResultTransformer(lastArtifactSetId);
        List<IDMapping> mappings = transformer.transform(joinQuery.getResultList());
        if (log.isDebugEnabled()) {
            log.debug(String.format("Loaded mappings: id=%s n=%d", lastArtifactSetId, mappings.size()));
        }
        if (log.isTraceEnabled()) {
            for (IDMapping m : mappings) {
                log.trace(String.format("Loaded mapping: asid=%s blid=%s tags=%s", m.getArtifactSetId(),
                        m.getBlobId(), m.getGeoTags()));
            }
        }
        return mappings;
    }

    /**
     * Target of the constructor expressions in the HQL queries, which name this class by its
     * binary name CodestationPointerFactory$IDMappingResult.
     */
    static class IDMappingResult {
        final UUID artifactSetId;
        final UUID blobId;
        final String tagName;

        public IDMappingResult(UUID artifactSetId, UUID blobId, String tagName) {
            this.artifactSetId = artifactSetId;
            this.blobId = blobId;
            this.tagName = tagName;
        }
    }

    /**
     * Transforms query results into mapping objects.
     * <p>
     * The result should be ordered by artifact set ID.
     */
    private static class IDMappingResultTransformer {

        private final UUID lastArtifactSetId;

        IDMappingResultTransformer(UUID lastArtifactSetId) {
            this.lastArtifactSetId = lastArtifactSetId;
        }

        List<IDMapping> transform(List<IDMappingResult> rows) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Transforming rows to mappings: id=%s nrows=%d",
                        lastArtifactSetId, rows.size()));
            }
            UUID prevArtifactSetId = null;
            UUID prevBlobId = null;
            List<String> statuses = new ArrayList<>();
            List<IDMapping> result = new ArrayList<>();
            for (IDMappingResult r : rows) {
                UUID artifactSetId = r.artifactSetId;
                UUID blobId = r.blobId;
                String status = r.tagName;
                // A new ID closes the previous group. For example, the rows (A,b1,x), (A,b1,y),
                // (B,b2,null) give A with blob b1 and tags x and y, then B with b2 and no tags.
                // The rows must be ordered by ID, or a single ID yields several mappings.
                if (!artifactSetId.equals(prevArtifactSetId)) {
                    if (prevArtifactSetId != null) {
                        result.add(new IDMapping(prevArtifactSetId, prevBlobId)
                                .withGeoTags(statuses));
                    }
                    prevArtifactSetId = artifactSetId;
                    // The blob ID is taken from the first row of each group.
                    prevBlobId = blobId;
                    statuses.clear();
                }
                if (status != null) {
                    statuses.add(status);
                }
            }
            // Emits the last group, which has no later ID to close it; empty input gives an empty
            // list.
            if (prevArtifactSetId != null) {
                result.add(new IDMapping(prevArtifactSetId, prevBlobId).withGeoTags(statuses));
            }
            return result;
        }
    }

}
