/*
 * Serves the REST endpoints under /deploy/version for reading, editing, comparing, archiving,
 * restoring, deleting, importing and downloading component versions. It also turns Version
 * entities into JSON through the basic, linked, extended and export hooks of AbstractResource.
 * Most endpoints resolve the version from a path parameter, check a component permission with
 * assertAction, then call a factory or the artifact service. File listings, size totals and
 * comparisons read the version's FileMetadata list or open files through CodestationService, with
 * extra counting and shaping for ZOS components. The only instance state is the transaction
 * reference in txMan, which restoreVersionArtifacts commits, ends and reopens around its file
 * work; deleteVersion instead queues its file removal as post-commit work.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetDiffReport;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.logs.CompositeDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.DiffGenerationException;
import com.torrotix.ds.subsys.deploy.logs.DiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.OrderedLineDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.ResourceTreeDiffGenerator;
import com.torrotix.ds.subsys.deploy.repo.vfs.LocalVersionArtifactService;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.cli.rest.deploy.VersionCLIResource;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.deploy.VersionWithLockParam;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.Role;
import com.torrotix.security.TeamSpace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Each instance holds only the transaction reference, and getInstance builds a new one per call,
 * so no request data is kept between calls.
 */
@Path("/deploy/version")
public class VersionResource extends AbstractResource<Version> {
    private static final Logger log = Logger.getLogger(VersionResource.class);

    /**
     * Returns a fresh instance bound to the default transaction reference every time, not a shared
     * singleton.
     */
    public static VersionResource getInstance() {
        return new VersionResource();
    }

    /**
     * Transaction handle used only by restoreVersionArtifacts to commit, end and reopen the
     * current transaction; deleteVersion goes through getTxManager instead.
     */
    private final TxManagerReference txMan;

    /**
     * Delegates with UDTxManagerReference.INSTANCE as the transaction reference.
     */
    public VersionResource() {
        this(UDTxManagerReference.INSTANCE);
    }


    /**
     * Accepts any transaction reference from within the package; a null one fails at once with
     * NullPointerException rather than later inside restoreVersionArtifacts.
     */
    VersionResource(TxManagerReference txMan) {
        this.txMan = txMan;
        if (txMan == null)
            throw new NullPointerException();
    }

    /**
     * Looked up on each call rather than cached, so whatever FactoryLookup returns at call time is
     * used.
     */
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    /**
     * Builds the summary JSON; active and archived are always written as opposite values of
     * isArchived, and importing and canBeModified appear here but not in the export form.
     */
    @Override
    protected JSONObject getBasicJSON(Version version) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", version.getId());
        result.put("name", version.getName());
        result.put("description", version.getDescription());
        result.put("type", version.getType());
        result.put("created", version.getCreatedTime());
        result.put("active", !version.isArchived());
        result.put("archived", version.isArchived());
        result.put("sizeOnDisk", version.getSizeOnDisk());
        result.put("importing", version.isImporting());
        result.put("canBeModified", version.canBeModified());

        return result;
    }

    /**
     * Export form carries the basic fields minus importing and canBeModified; the name is trimmed
     * and a null name is written as an empty string, e.g. " v1 " becomes "v1".
     */
    @Override
    protected JSONObject getExportJSON(Version version) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", version.getId());
        result.put("name", StringUtils.trimToEmpty(version.getName()));
        result.put("description", version.getDescription());
        result.put("type", version.getType());
        result.put("created", version.getCreatedTime());
        result.put("active", !version.isArchived());
        result.put("archived", version.isArchived());
        result.put("sizeOnDisk", version.getSizeOnDisk());

        return result;
    }

    /**
     * Adds related objects: the component in basic and security form, the creator's display name,
     * the latest status and all statuses. Each VersionStatus in the list is unwrapped to its
     * Status so StatusResource can render them as a plain array.
     */
    @Override
    protected JSONObject getLinkedJSON(Version version) throws Exception {
        JSONObject result = new JSONObject();

        result.put("component", ComponentResource.getInstance().toJSON(
            version.getComponent(), JSONOutputType.BASIC, JSONOutputType.SECURITY
        ));

        result.put("creator", version.getUser().getDisplayName());
        VersionStatus latestStatus = version.getLatestStatus();

        result.put("latestStatus", VersionStatusResource.getInstance().toJSON(latestStatus));
        List<Status> statuses = new ArrayList<Status>();

        for (VersionStatus status : version.getStatusList()) {
            statuses.add(status.getStatus());
        }
        result.put("statuses",
            StatusResource.getInstance().toJSON(statuses, new JSONOutputFormatter[0]));

        return result;
    }

    /**
     * Adds properties, property sheets and file totals. Component property values are added only
     * when that sheet exists, while the property sheet group is read without a null check, so
     * every version must carry one.
     */
    @Override
    protected JSONObject getExtendedJSON(Version version) throws Exception {
        JSONObject result = new JSONObject();

        PropSheet componentPropSheet = version.getComponentPropSheet();
        if (componentPropSheet != null) {
            result.put("properties",
                PropSheetResource.getInstance().getPropValues(componentPropSheet));
        }

        JSONArray propSheets = new JSONArray();

        PropSheetGroup propSheetGroup = version.getPropSheetGroup();

        for (PropSheet propSheet : propSheetGroup.getPropSheetSet()) {
            JSONObject propSheetJson =
                PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.ALL);
            propSheets.put(propSheetJson);
        }
        result.put("propSheets", propSheets);

        // get size on disk from metadata
        long totalSize = 0;
        // totalSize sums the length of every FILE entry in both branches. totalCount differs by
        // component type: for ZOS it counts only meta-only files, otherwise files and symbolic
        // links. Directories never add to either total.
        long totalCount = 0;
        boolean isZosComponent = version.getComponent().getComponentType().equals(Component.ComponentType.ZOS);

        List<FileMetadata> meta = getMetadataForVersion(version);
        
        // ZOS branch: the first pass classifies directory entries by container type and counts
        // member files per container path; the later loops join the two. Example: an added PDS
        // directory with path P and two meta-only files whose container path resolves to P give
        // totalZosAddPdsCount 1 and totalZosAddPdsMemberCount 2.
        if (isZosComponent) {
            long totalZosAddSequentialCount = 0;
            long totalZosDelSequentialcount = 0;
            long totalZosAddPdsCount = 0;
            long totalZosDelPdsCount = 0;
            long totalZosAddPdsMemberCount = 0;
            long totalZosDelPdsMemberCount = 0;
            long totalZosAddUssDirectoryCount = 0;
            long totalZosDelUssDirectoryCount = 0;
            long totalZosAddUssFileCount = 0;
            long totalZosDelUssFileCount = 0;
            long totalZosGenericCount = 0;
            long totalZosGenericMemberCount = 0;
            Set<String> addPdsPathSet = new HashSet<String>();
            Set<String> delPdsPathSet = new HashSet<String>();
            Set<String> addUssDirectorySet = new HashSet<String>();
            Set<String> delUssDirectorySet = new HashSet<String>();
            Set<String> genericPathSet = new HashSet<String>();
            // Maps the container path of each meta-only file to its member count. It is filled
            // during the first pass and read only after every entry is seen, so the join works
            // whatever order members and containers appear in the list.
            Map<String, Long> containerMemberNumberMap = new HashMap<String, Long>();

            for(FileMetadata m : meta) {
                if(m.getType() == FileMetadata.Type.FILE) {
                    totalSize += m.getLength();
                    
                    if(m.isMetaOnly()) {
                        // ONLY META-FILES REPRESENT ZOS MEMBER DATASETS OR USS CONTENT
                        
                        // from the metadata of the file need the pdsname from the path
                        String containerName = ZOSComponentVersionsUtils.getZosContainerMetaPath(m.getPath()); 
                        // save this with the path in zosContainerMemMap
                        if(containerMemberNumberMap.containsKey(containerName))
                        {
                            // Increments an existing count; a container's first member stores 1 in
                            // the else branch.
                            long currentPdsMemberNum = containerMemberNumberMap.get(containerName);
                            currentPdsMemberNum++;
                            containerMemberNumberMap.put(containerName, currentPdsMemberNum);
                        }   
                        else
                        {
                            containerMemberNumberMap.put(containerName, (long) 1);
                        }
                        // Only meta-only files raise totalCount for ZOS, while totalSize above
                        // already includes every file.
                        totalCount += 1;
                    }
                }
                else if(m.getType() == FileMetadata.Type.DIRECTORY) {
                    // ONLY META-DIRECTORIES REPRESENT ZOS CONTAINER DATASETS - SEQUENTIAL, GENERIC, PDS OR USS FOLDERS
                    if ( StringUtils.equalsIgnoreCase(m.getZosContainerType(), "sequential" )) {
                        // Container types are compared ignoring case, so "pds" and "PDS" match; a
                        // directory with any other or null type is not counted. Sequential
                        // datasets have no members, so only their added and deleted counts are
                        // kept and no path is saved for the join.
                        if (ZOSComponentVersionsUtils.isZosDeletedArtifact(m)){
                            totalZosDelSequentialcount++;
                        }
                        else {
                            totalZosAddSequentialCount++;
                        }
                    } else if ( StringUtils.equalsIgnoreCase(m.getZosContainerType(), "GENERIC" )) {
                        // Generic containers are counted once whether or not marked deleted, and
                        // their paths are kept for the member join below.
                        totalZosGenericCount++;
                        genericPathSet.add(m.getPath());
                    } else if ( StringUtils.equalsIgnoreCase(m.getZosContainerType(), "directory") ){
                        // add this one to the count of additions or deletions
                        // this is a list of members - for test count up the members
                        if (ZOSComponentVersionsUtils.isZosDeletedArtifact(m)){
                            totalZosDelUssDirectoryCount++;
                            delUssDirectorySet.add(m.getPath());
                        }
                        else {
                            totalZosAddUssDirectoryCount++;
                            addUssDirectorySet.add(m.getPath());
                        }
                        
                    } else if ( StringUtils.equalsIgnoreCase(m.getZosContainerType(), "PDS" )) {
                        // add this one to the count of additions or deletions
                        // this is a list of members - for test count up the members
                        if (ZOSComponentVersionsUtils.isZosDeletedArtifact(m)){
                            totalZosDelPdsCount++;
                            delPdsPathSet.add(m.getPath());
                        }
                        else {
                            totalZosAddPdsCount++;
                            addPdsPathSet.add(m.getPath());
                        }
                    }
                }
            }
            
            // run through the addPdsPathSet paths and count the members associated with each
            for(String addPath : addPdsPathSet) {
                // A container adds members only when its directory path is exactly equal to a key
                // produced by getZosContainerMetaPath; a container with no matching member files
                // adds nothing.
                if(containerMemberNumberMap.containsKey(addPath)) {
                    totalZosAddPdsMemberCount += containerMemberNumberMap.get(addPath);
                }
            }

            // run through the delPdsPathSet paths and count the members associated with each
            for(String delPath : delPdsPathSet) {
                if(containerMemberNumberMap.containsKey(delPath)) {
                    totalZosDelPdsMemberCount += containerMemberNumberMap.get(delPath);                                        
                }
            }
            

            // run through the genericPathSet paths and count the members associated with each
            for(String genericPath : genericPathSet) {
                if(containerMemberNumberMap.containsKey(genericPath)) {
                    totalZosGenericMemberCount += containerMemberNumberMap.get(genericPath);                                        
                }
            }
            
            // run through the addUssDirectorySet paths and count the members associated with each
            for(String addPath : addUssDirectorySet) {
                if(containerMemberNumberMap.containsKey(addPath)) {
                    totalZosAddUssFileCount += containerMemberNumberMap.get(addPath);
                }
            }

            // run through the delUssDirectorySet paths and count the members associated with each
            for(String delPath : delUssDirectorySet) {
                if(containerMemberNumberMap.containsKey(delPath)) {
                    totalZosDelUssFileCount += containerMemberNumberMap.get(delPath);                                        
                }
            }
                        
            // get summaries of the container artifact and add to the JSON
            result.put("totalZosAddSequentialCount", totalZosAddSequentialCount);
            // The JSON keys repeat the local variable names exactly, including the lower-case c in
            // totalZosDelSequentialcount, so any rename changes the output.
            result.put("totalZosDelSequentialcount", totalZosDelSequentialcount);
            result.put("totalZosAddPdsCount", totalZosAddPdsCount);
            result.put("totalZosDelPdsCount", totalZosDelPdsCount);
            result.put("totalZosAddPdsMemberCount", totalZosAddPdsMemberCount);
            result.put("totalZosDelPdsMemberCount", totalZosDelPdsMemberCount);
            result.put("totalZosGenericCount", totalZosGenericCount);
            result.put("totalZosGenericMemberCount", totalZosGenericMemberCount);
            result.put("totalZosAddUssDirectoryCount", totalZosAddUssDirectoryCount);
            result.put("totalZosDelUssDirectoryCount", totalZosDelUssDirectoryCount);
            result.put("totalZosAddUssFileCount", totalZosAddUssFileCount);
            result.put("totalZosDelUssFileCount", totalZosDelUssFileCount);
           
        } else {
            // Every file and symlink counts once, but only files add length. Example: two files of
            // 10 and 5 bytes plus one symlink give totalCount 3 and totalSize 15.
            for(FileMetadata m : meta) {
                if(m.getType() == FileMetadata.Type.FILE) {
                    totalSize += m.getLength();
                    totalCount++;
                }
                else if(m.getType() == FileMetadata.Type.SYMLINK) {
                    totalCount++;
                }
            }
        }    
        

        result.put("totalSize", totalSize);
        result.put("totalCount", totalCount);

        return result;
    }

    /**
     * Resolves an entity from an id; only UUID ids are accepted, and anything else raises
     * IllegalArgumentException naming the received class.
     */
    @Override
    public Version restore(Object id) {
        if (id instanceof UUID) {
            Version result = getVersionFactory().getVersionForId((UUID) id);
            return result;
        } else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * Lists versions for a table view. The filter reads paging, sorting and filters from the
     * request, the component subquery keeps only versions whose component ids the component
     * factory's detached criteria return, and results default to newest first.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersions(@Context HttpServletRequest request, @Context UriInfo uriInfo)
            throws Exception {
        DeployTableFilter<Version> filter =
                new UsernameAwareTableFilter<Version>(uriInfo, request, Version.class);

        Criteria criteria = filter.createCriteria();

        // Filter out versions whose component they does not have Read permission on
        DetachedCriteria compCriteria = FactoryLookup.getComponentFactory()
            .generateDetachedCriteria(Component.class);
        compCriteria.setProjection(Projections.id());
        criteria.add(Subqueries.propertyIn("component.id", compCriteria));

        // Implement "statuses" parameter filtering.
        QueryFilter.Filter statusFilter = filter.getFilter("statuses");
        // Each requested status adds its own EXISTS subquery, so several values combine with AND:
        // a version matches only if it has every listed status. ilike makes each name match
        // case-insensitive and lets the value carry SQL wildcards.
        if (statusFilter != null) {
            for (Object rawStatusName : statusFilter.getValues()) {
                String statusName = (String) rawStatusName;

                // "Select id from Version versionEntity, Statuses statusEntity where
                // versionEntity.id = parentEntity.id and
                // statusEntity.statusName like "VALUE"
                DetachedCriteria statusCriteria =
                    DetachedCriteria.forClass(Version.class, "versionEntity");
                statusCriteria.setProjection(Projections.property("id"));
                // Correlates the subquery to the outer query through the alias parentEntity, so
                // the filter's root criteria must use that alias.
                statusCriteria.add(Restrictions.eqProperty("versionEntity.id", "parentEntity.id"));
                statusCriteria.createCriteria("statuses").add(
                    Restrictions.ilike("statusName", statusName));
                criteria.add(Subqueries.exists(statusCriteria));
            }

            // Removed once the subqueries are in place so the generic filter does not apply
            // statuses a second time when building the result.
            filter.removeFilter("statuses");
        }

        // default the sort order to Created Date DESC
        if (filter.getOrderField() == null) {
            // Applied only when the request gave no sort field; an explicit sort keeps its own
            // direction.
            filter.setOrderField("dateCreated");
            filter.setDescending(true);
        }

        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getVersion(@PathParam("versionId") VersionParam versionParam)
            throws Exception {

        // VersionParam has already resolved the path id to an entity; the reply includes every
        // output type.
        Version version = versionParam.getValue();
        return toJSON(version, JSONOutputType.ALL);
    }

    @GET
    @Path("/{versionId}/fileCompare/{otherVersionId}/{filePath:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject compareVersionFiles(@PathParam("versionId") VersionParam versionParam,
            @PathParam("otherVersionId") VersionParam otherVersionParam,
            @PathParam("filePath") String filePath) throws Exception {

        // Both files are read at the same relative path, one from each version, under the same
        // size limit, then diffed; either read can fail with 400 or 404 before any diff is built.
        byte[] file1 = getFilesForCompare(versionParam, filePath);
        byte[] file2 = getFilesForCompare(otherVersionParam, filePath);
        return generateDifferences(file1, file2);
    }

    /**
     * Both inputs are checked before any generator is built, so a binary file on either side stops
     * the comparison with a 400. The composite combines a resource-tree diff and an ordered line
     * diff over the same two byte arrays.
     */
    private JSONObject generateDifferences(byte[] file1, byte[] file2)
            throws DiffGenerationException, IOException {
        // Throw an error is either file contains a byte equal to zero to avoid displaying a diff
        // for a file we cannot interpret as a string.
        assertTextFile(file1);
        assertTextFile(file2);

        DiffGenerator resGen = new ResourceTreeDiffGenerator(file1, file2);
        DiffGenerator lineGen = new OrderedLineDiffGenerator(file1, file2);

        DiffGenerator composite = new CompositeDiffGenerator(resGen, lineGen);

        return composite.generateDiff();
    }

    /**
     * Normalises the path, opens the file in the version's artifact set and returns its bytes read
     * under the configured limit. Example: "/conf/app.xml/" becomes "conf/app.xml" before the
     * lookup.
     */
    private byte[] getFilesForCompare(VersionParam versionParam, String filePath)
            throws Exception {
        // exception would be thrown by openFile if path did not exist
        // strip leading / and trailing / (if any) so _.startsWith and _.endsWith work below
        while (filePath.startsWith("/")) {
            filePath = filePath.substring(1);
        }

        while (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        Version version = versionParam.getValue();

        CodestationService cs = CodestationServiceLookup.get();
        try (CodestationInputStream in = cs.openFile(version.getId(), filePath)) {
            // Directories and symlinks are rejected with 400; try-with-resources closes the stream
            // on every exit, including this throw.
            if (in.getMeta().getType() != FileMetadata.Type.FILE) {
                throw new TranslatableException("Not a regular file")
                    .setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }

            // The limit comes from the system property server.compare.filesize.limit, defaulting
            // to 2,097,152 bytes, and is passed to IO.copy. Zero or less skips reading and returns
            // an empty array, so the comparison then sees two empty files.
            long byteLimit = Long.getLong("server.compare.filesize.limit", 2_097_152L);
            if (byteLimit > 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IO.copy(in, out, byteLimit);
                return out.toByteArray();
            } else {
                return new byte[0];
            }
        } catch (FileNotFoundException e) {
            // A missing path is reported as 404 rather than as the raw exception from openFile.
            throw new TranslatableException("File not found")
                .setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Scans every byte and throws a 400 at the first zero byte; it returns normally, with no
     * value, when there is none, including for an empty array.
     */
    private void assertTextFile(byte[] input) {
        for (byte element : input) {
            if (element == (byte) 0) {
                throw new TranslatableException(
                        "One or more files to be compared could not be read as a text file.")
                                .setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
    }

    /**
     * Root of the file tree: the empty path lists the top-level entries.
     */
    @GET
    @Path("/{versionId}/fileTree/")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionFiles(@PathParam("versionId") VersionParam versionParam)
            throws Exception {
        return getVersionFilesUnderPath(versionParam, "");
    }

    /**
     * The regex path parameter captures nested segments including slashes, e.g. "dir/sub".
     */
    @GET
    @Path("/{versionId}/fileTree/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionFilesUnderPath(@PathParam("versionId") VersionParam versionParam,
            @PathParam("path") String path) throws JSONException, IOException, URISyntaxException,
            ParseException {
        Version version = versionParam.getValue();
        return getVersionFilesUnderPathNested(version, path);
    }

    /**
     * Builds one level of the file tree under path. Components without VFS whose source plugin has
     * one of two specific names hand the listing to a retriever and return its children array; all
     * others read the version's metadata, filter it for ZOS and let LazyLoadTreeFilter pick the
     * entries under path.
     */
    private JSONArray getVersionFilesUnderPathNested(Version version, String path)
            throws JSONException, IOException, URISyntaxException, ParseException {
        Component component = version.getComponent();
        boolean useVfs = component.isUseVfs();
        SourceConfigPlugin plugin = component.getSourceConfigPlugin();
        String pluginName = null;

        boolean isZosComponent = component.getComponentType().equals(Component.ComponentType.ZOS);

        if (plugin != null) {
            pluginName = plugin.getName();
        }

        // The plugin name must match exactly, including case; a component with no plugin has a
        // null name and falls through to the metadata listing.
        if (!useVfs && "AnthillPro".equals(pluginName)) {
            AnthillArtifactRetriever retriever = new AnthillArtifactRetriever(version, path);
            return retriever.retrieve().getJSONArray("children");
        }

        if (!useVfs && "uBuild".equals(pluginName)) {
            UBuildArtifactRetriever retriever = new UBuildArtifactRetriever(version, path);
            return retriever.retrieve().getJSONArray("children");
        }

        // creates a list of all metadata entries
        List<FileMetadata> meta = getMetadataForVersion(version);
        
        // if it is a IBM ZOS component then filter out metadata if it is
        // not true metadata (for ZOS this is always when isMetaOnly is set)
        if (isZosComponent) {
            // Keeps only meta-only entries, so plain files stored with a ZOS version never appear
            // in its tree.
            List<FileMetadata> tmpMeta = new ArrayList<FileMetadata>();
            for (FileMetadata fileMetadata : meta) {
                if (fileMetadata.isMetaOnly()) {
                    tmpMeta.add(fileMetadata);
                }
            }
            meta = tmpMeta;
        }

        // Each path is logged only when debug is on, since a version can hold many entries.
        if (log.isDebugEnabled()) {

            log.debug("Metadata content:");

            if(meta.size() == 0) {
                log.debug("  NO ENTRIES");
            }

            for(FileMetadata m : meta) {
                log.debug("  " + m.getPath());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Checking for entries under path " + path);
        }

        // strip leading / and trailing / so _.startsWith and _.endsWith below actually look for
        // relative entries
        while (path.startsWith("/")) {
            // Example: "/lib/" becomes "lib", and "/" or "//" becomes the empty root path.
            path = path.substring(1);
        }

        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        List<JSONObject> files = new ArrayList<JSONObject>();
        // Each item carries a name, path, directory flag, parent flag, size and count totals and
        // its metadata, which may be null; the JSON below is built only from those fields.
        for (TreeItem i : new LazyLoadTreeFilter(meta, path, isZosComponent).getItems()) {
            JSONObject file = new JSONObject();

            String name = i.name;
            
            // for zos folders (containers) - not files - strip the artifact action suffix
            // from the meta path and convert it into a display name
            if (isZosComponent && i.dir){
                // For ZOS containers the display name comes from the full path with its action
                // suffix removed, not from the item name; files keep their own name.
                name = ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath( i.path );
                name = ZOSComponentVersionsUtils.convertCurrentDirectoryName(name);
            }
            file.put("name", name);
            file.put("path", i.path);
            // version is always 1 and $ref is the item path plus a trailing slash, e.g.
            // "lib/a.jar/".
            file.put("version", 1);
            file.put("$ref", i.path + "/");
            // Files report children as false; folders report the item's parent flag plus the size
            // and count totals from the tree filter.
            if(!i.dir) {
                file.put("type", "file");
                file.put("children", false);
            }
            else {
                file.put("type", "folder");
                file.put("children", i.parent);
                file.put("totalSize", i.totalSize);
                file.put("totalCount", i.totalCount);
            }

            // Items without metadata get none of the fields below, not even metaOnly.
            if(i.meta != null) {
                if (i.meta.getType() == FileMetadata.Type.SYMLINK) {
                    file.put("isSymlink", true);
                }
                file.put("lastModified", i.meta.getLastModified());
                file.put("length", i.meta.getLength());

                // keep the deploy type
                if (i.meta.getZosDeployType() != null) {
                    file.put("deployType", i.meta.getZosDeployType());
                }
                
                // for a meta-only directory (a zos container) add the deploy action and container type
                if (i.meta.isMetaOnly() && i.meta.getType().equals(FileMetadata.Type.DIRECTORY)) {                
                    // Only meta-only directories, the ZOS containers, get these two fields, with
                    // defaults ADD and PDS when the metadata leaves them null.
                    if (i.meta.getZosDeployAction() != null) {
                        file.put("zosDeployAction", i.meta.getZosDeployAction());
    
                    } else {
                        file.put("zosDeployAction", "ADD");
                    }
                    // the same for the container type
                    if (i.meta.getZosContainerType() != null) {
                        file.put("zosContainerType", i.meta.getZosContainerType());
                    } else {
                        file.put("zosContainerType", "PDS");
                    }
                }
                


                // if the map of user attributes is not empty then include it in the metadata sent back
                JSONObject userAttributes = i.meta.getUserAttributes();
                // User attributes are shaped in three ways: ZOS meta-only entries with a format
                // key keep their object with two keys rewritten, ZOS meta-only entries without one
                // get a new object tagged "0", and all other entries get a flat name/value array.
                // Every conversion keeps only string values; numbers, booleans and nested objects
                // are dropped.
                if (null != userAttributes) {
                    if (isZosComponent && i.meta.isMetaOnly()) {

                        // NEED TO DO SOME CONVERSION OF WHAT is stored in the map to return to the UI
                        // for zOSFileUserAttributesVersion = 1 there is a JSONArray of arrays for customer properties
                        // and resource inputs.  UI wants a list.
                        StringBuilder inputsNames = new StringBuilder();
                        // With a format key present, the customer properties object is replaced by
                        // an array of name/value pairs and resource input names are collected;
                        // other keys stay as stored. Example: {a:"1", b:2} becomes [{name:"a",
                        // value:"1"}].
                        if (userAttributes.has("zOSFileUserAttributesVersion")) {

                            if (userAttributes.has("zOSCustomerPropertiesKey")) {
                                JSONObject customerProperties = (JSONObject) userAttributes.get("zOSCustomerPropertiesKey");
                                Iterator<?> customerPropertyKeyIterator = customerProperties.keys();
                                if (null != customerPropertyKeyIterator) {
                                    JSONArray customerPropertiesArray = new JSONArray();
                                    while (customerPropertyKeyIterator.hasNext()) {
                                        // pack the name and value into a sub object for the customer properties array
                                        String attributeName = (String) customerPropertyKeyIterator.next();
                                        Object attributeValue = customerProperties.get(attributeName);
                                        if (attributeValue instanceof String) {
                                            JSONObject propertyPair = new JSONObject();
                                            propertyPair.put("name", attributeName);
                                            propertyPair.put("value", attributeValue);
                                            customerPropertiesArray.put(propertyPair);
                                        }
                                    }
                                    // replace the original value with what we need for the UI
                                    userAttributes.put("zOSCustomerPropertiesKey", customerPropertiesArray);
                                }
                            }

                            // we will want to just display the inputs names in a column.
                            if (userAttributes.has("zOSResourceInputsKey")) {
                                // Each input that has a name adds the name and a comma, so inputs
                                // x and y give "x,y,", and no named inputs leave the empty string.
                                JSONObject zosInputsObject = (JSONObject) userAttributes.get("zOSResourceInputsKey");
                                if (zosInputsObject.has("zOSResourceInputs")) {
                                    JSONArray inputsArray = (JSONArray) zosInputsObject.get("zOSResourceInputs");

                                    for (int inputIndex = 0; inputIndex < inputsArray.length(); inputIndex++) {
                                        JSONObject input = inputsArray.getJSONObject(inputIndex);
                                        if (input.has("name")) {
                                            inputsNames.append(input.getString("name"));
                                            inputsNames.append(",");
                                        }
                                    }
                                }

                            }
                        } else {
                            // pack the customer property name/value pairs into a JSON array

                            JSONArray userAttributesArray = new JSONArray();
                            Iterator<?> userAttrKeyIterator = userAttributes.keys();
                            if (null != userAttrKeyIterator) {
                                while (userAttrKeyIterator.hasNext()) {
                                    // pack the name and value into a sub object for the customer properties array
                                    String attributeName = (String) userAttrKeyIterator.next();
                                    Object attributeValue = userAttributes.get(attributeName);
                                    if (attributeValue instanceof String) {
                                        JSONObject propertyPair = new JSONObject();
                                        propertyPair.put("name", attributeName);
                                        propertyPair.put("value", attributeValue);

                                        userAttributesArray.put(propertyPair);
                                    }
                                }
                            }
                            // clear all the old values, create a placeholder for the version user attributes constant
                            // and then put the array in with the key for the array
                            userAttributes = new JSONObject();
                            // Without a format key, every string attribute goes into the customer
                            // properties array of a fresh object tagged "0", so all other keys are
                            // discarded and inputNames stays empty.
                            userAttributes.put("zOSFileUserAttributesVersion", "0");
                            userAttributes.put("zOSCustomerPropertiesKey", userAttributesArray);

                        }

                        // Both keys are always written for ZOS meta-only entries, even when the
                        // attributes held no usable values.
                        file.put("userAttributes", userAttributes);
                        file.put("inputNames", inputsNames.toString());

                    } else {

                        // convert the user attributes into name-value pairs
                        JSONArray userAttributesArray = new JSONArray();
                        // Same string-only pairing as above, but the userAttributes key is left
                        // out entirely when no string value remains.
                        Iterator<?> userAttrKey = userAttributes.keys();
                        if (null != userAttrKey) {
                            while (userAttrKey.hasNext()) {
                                // pack the name and value into a sub object for the customer properties array
                                String attributeName = (String) userAttrKey.next();
                                Object attributeValue = userAttributes.get(attributeName);
                                if (attributeValue instanceof String) {
                                    JSONObject propertyPair = new JSONObject();
                                    propertyPair.put("name", attributeName);
                                    propertyPair.put("value", attributeValue);

                                    userAttributesArray.put(propertyPair);
                                }
                            }
                        }

                        // if the user attributes mapping we build for output is not empty then put it in the JSON
                        if (userAttributesArray.length() > 0 ) {
                            file.put("userAttributes", userAttributesArray);
                        }
                    }
                    
                }
                
                // add whether this is a meta only entry
                file.put("metaOnly", i.meta.isMetaOnly());
            }


            
            files.add(file);
        }

        // Order follows the items from LazyLoadTreeFilter; no sorting happens here.
        return new JSONArray(files);
    }

    /**
     * Creates a list of all meta data entries
     */
    private List<FileMetadata> getMetadataForVersion(Version version) {
        // Looked up through the overridable registry on every call, so getExtendedJSON and the
        // tree listing read metadata from the same service.
        ServiceRegistry reg = getServiceRegistry();
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
        return vas.getMetadata(version);
    }

    /**
     * Runs all three checks even after one fails, so the reply names every reason at once.
     * offendingSnapshots and offendingResources appear only when non-empty, offendingProcesses
     * only when true, and passed is always set, which deleteVersion reads.
     */
    public JSONObject checkDeletable(Version version) throws Exception {
        boolean passed = true;
        JSONObject result = new JSONObject();

        // Test to ensure that the version is not in a snapshot.
        List<Snapshot> snapsWithVersion =
            getSnapshotFactory().getSnapshotsWithVersion(version);

        if (!snapsWithVersion.isEmpty()) {
            passed = false;
            JSONArray offendingSnapshotJsonArray = new JSONArray();
            result.put("offendingSnapshots", offendingSnapshotJsonArray);
            for (Snapshot snapshot : snapsWithVersion) {
                offendingSnapshotJsonArray.put(new JSONObject().put("name", snapshot.getName()));
            }
        }

        // Test to ensure that the version is not in any resource inventory
        List<ResourceInventoryEntry> resourceEntries =
            getInventoryFactory().getResourceEntriesForVersion(version.getId());
        // Each inventory entry resolves its resource by UUID, so a resource that holds the version
        // in several entries appears once per entry.
        if (resourceEntries.size() > 0) {
            passed = false;
            JSONArray offendingResourceJsonArray = new JSONArray();

            for (ResourceInventoryEntry entry : resourceEntries) {
                Resource resource = getResourceFactory().getResourceForId(entry.getResourceUuid());
                JSONObject resourceJson = ResourceAPIHelper.getInstance().toJSON(resource);
                offendingResourceJsonArray.put(resourceJson);
            }
            result.put("offendingResources", offendingResourceJsonArray);
        }

        // Test to ensure the version is not referenced by any component or application processes
        boolean refByCompProcReqs =
            getDeployRuntimeFactory().isVersionReferencedByComponentProcessRequests(version);

        boolean refByAppProcReqs =
            getDeployRuntimeFactory().isVersionReferencedByApplicationProcessRequests(version);

        if (refByCompProcReqs || refByAppProcReqs) {
            result.put("offendingProcesses", true);
            passed = false;
        }

        result.put("passed", passed);
        return result;
    }

    /**
     * Creates, copies or updates a version from the JSON body. The type comes from the copied
     * version when copyId is set, else from the body's type, else from the version named by
     * existingId. Leading or trailing whitespace in the name is checked only on copy; both ids are
     * passed on to createOrUpdateVersion.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveVersion(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        Version.VersionType type = null;
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");

        if (copyId != null) {
            Validate.checkStringForTrailingOrLeadingWhiteSpace(name, "Name");
            type = getVersionFactory().getVersionForId(copyId).getType();
        }
        else {
            Version.VersionType typeValue = JSONUtilities.getEnumFromJsonObject(submittedJson,
                Version.VersionType.class, "type");
            if (typeValue == null) {
                type = getVersionFactory().getVersionForId(existingId).getType();
            }
            else {
                type = typeValue;
            }
        }

        Version version =
            getVersionFactory().createOrUpdateVersion(name, description, type, copyId, existingId);

        return toJSON(version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Restores the files of an archived version from a zip under the archive directory. The
     * archived flag is cleared and committed, then the transaction is ended so the unzip and
     * upload run outside it; if the upload fails, a new transaction sets the flag back before the
     * error is rethrown.
     */
    @PUT
    @Path("/{versionId}/restoreArtifacts")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject restoreVersionArtifacts(@PathParam("versionId") VersionParam versionParam,
                                              String input)
    throws Exception {
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        // Only archived versions qualify, and this check runs before any state is changed.
        if (!version.isArchived()) {
            throw new UnsupportedOperationException(
                    "Cannot restore files for a version which is not archived.");
        }

        JSONObject submittedJson = new JSONObject(input);
        String path = JSONUtilities.getStringFromJsonObject(submittedJson, "path");

        VersionCLIResource cli = getCLIResource();

        boolean saveFileExecuteBits = cli.isSaveFileExecuteBits(component);

        File tempDir = null;

        // Cleared and committed before the file work starts, so the flag already reads false while
        // files are being uploaded.
        version.setArchived(false);

        txMan.commit();
        // After forceEnd no transaction is open, so the catch block below opens a new one and
        // reloads the version by id before changing it.
        txMan.forceEnd();

        // Unpack the archive to a temp directory and then copy all of the files at one time
        // instead of one at a time.
        try {
            tempDir = unzipFileToTempDir(path);
            // Do the actual work of putting all artifacts up.
            cli.restoreExtractedArtifacts(version, saveFileExecuteBits, tempDir);
        }
        catch (Throwable t) {
            // We failed for some reason, so we should still mark the version as archived.
            txMan.forceBegin();

            version = getVersionFactory().getVersionForId(version.getId());
            version.setArchived(true);
            // Commits the reset flag and opens the next transaction, then rethrows the original
            // Throwable unchanged.
            txMan.commitAndBegin();

            // Continue throwing.
            throw t;
        }
        finally {
            // Runs on success and failure alike, removing the unpacked copy once the upload has
            // finished or failed.
            if (tempDir != null) {
                getFileFactory().delete(tempDir);
            }
        }

        // Reopens a transaction so the request finishes with one active, as it had on entry.
        txMan.forceBegin();

        return new JSONObject();
    }

    /**
     * Unzip a file at a given path into a temporary directory.
     * @param zipPath Path to zip file relative to artifact cleanup path.
     * @return The directory containing the files.
     */
    File unzipFileToTempDir(String zipPath) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Recovering backup version from: " + zipPath);
        }

        // The path is forced relative and rejected with 400 if Paths.isPathSafe refuses it, before
        // the archive directory is consulted.
        FileFactory fileFactory = this.getFileFactory();

        zipPath = Paths.forceRelativePath(zipPath);

        if (!Paths.isPathSafe(zipPath)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        String archivePath = sysConfig.getArtifactCleanupArchivePath();

        // An unset archive path, an empty one or the literal text "null" all mean no archive
        // directory is configured, and the restore stops.
        if (archivePath == null || archivePath.length() == 0 || archivePath.equals("null")) {
            throw new TranslatableException(
                "No component version archive directory configured.");
        }

        File file = fileFactory.createFile(archivePath, zipPath);

        if (!file.exists()) {
            throw new TranslatableException(
                "The provided zip filepath does not exist.");
        }

        if (file.isDirectory()) {
            throw new TranslatableException(
                "The given path does not point to a zip file.");
        }

        // A uniquely named temp file is created, deleted and recreated as a directory, giving a
        // fresh empty folder; if either step fails nothing is unpacked.
        File tempDir = fileFactory.createTempFile("temp", UUID.randomUUID().toString());
        if (tempDir.delete() && tempDir.mkdir()) {
            // An empty file is treated as an archive with no entries and yields the empty
            // directory.
            if (file.length() == 0) {
                return tempDir;
            }

            try {
                // Opening and closing the file as a zip only validates its format, so a non-zip
                // file gets a clear error instead of failing partway through unzip.
                fileFactory.createZipFile(file).close();
            }
            catch (ZipException e) {
                throw new TranslatableException("The given path does not point to a zip file.");
            }

            try {
                // On any unzip failure the partly filled directory is deleted before rethrowing,
                // so the caller only ever receives a fully unpacked directory.
                tempDir = fileFactory.unzip(file, tempDir);
                return tempDir;
            }
            catch (Exception e) {
                FileUtils.deleteFile(tempDir);
                throw e;
            }
        }
        else {
            throw new TranslatableException(
                "Unable to unpack the backup version file.");
        }
    }

    /**
     * Deletes a version only when checkDeletable passes, and always returns that check so the
     * client sees why a refusal happened. The version is removed from its component in the current
     * transaction; archiving and deleting its stored files are queued for after commit.
     */
    @DELETE
    @Path("/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject deleteVersion(@PathParam("versionId") VersionParam versionParam)
            throws Exception {
        Version version = versionParam.getValue();
        JSONObject deleteCheck = checkDeletable(version);

        Boolean isDeletable = JSONUtilities.getBooleanFromJsonObject(deleteCheck, "passed");

        if (isDeletable) {
            Component component = version.getComponent();

            component.removeVersion(version);

            // Values are copied into finals before queuing so the post-commit task needs no entity
            // access when it runs.
            final UUID versionId = version.getId();
            final String versionName = version.getName();
            final String componentName = version.getComponent().getName();

            final String archivePathString =
                SystemConfiguration.getInstance().getArtifactCleanupArchivePath();

            final VersionArtifactService artifactService = getServiceRegistry().getInstance(
                    VersionArtifactService.class);

            // Queued on the transaction manager as post-commit work, so the file operations follow
            // the commit instead of running inline.
            getTxManager().queuePostCommitWork(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Files are archived first when an archive path is configured, then the
                        // artifact set is deleted; an IOException from either is only logged, so
                        // the committed removal stands.
                        if (!StringUtil.isEmpty(archivePathString)) {
                            artifactService.archiveVersionFiles(versionName, versionId,
                                    archivePathString, componentName);
                        }

                        CodestationService cs = CodestationServiceLookup.get();
                        cs.deleteArtifactSet(versionId);
                    }
                    catch (IOException e) {
                        log.error("VersionResource failed to archive or delete version files", e);
                    }
                }
            });
        }

        return deleteCheck;
    }

    @GET
    @Path("/{versionId}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getStatusList(@PathParam("versionId") VersionParam versionParam)
            throws Exception {
        Version version = versionParam.getValue();
        return VersionStatusResource.getInstance().toJSON(version.getStatusList(),
            new JSONOutputFormatter[0]);
    }

    /**
     * Collects statuses the current user may set: every status without a role, plus those tied to
     * any role the user holds in a team containing the component. Administrators get the statuses
     * of all roles, but only when the component belongs to at least one team, since the role loop
     * runs per team.
     */
    @GET
    @Path("/{versionId}/possibleStatuses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPossibleStatusList(@PathParam("versionId") VersionParam versionParam)
            throws Exception {
        Version version = versionParam.getValue();
        List<Status> possibleStatuses = new ArrayList<Status>();
        List<TeamSpace> teamsForComponent =
            FactoryLookup.getTeamFactory().getAllTeamsWithResource(
                version.getComponent().getSecurityResource());

        // Get the statuses that don't require any roles so that they will always be available
        // to all users.
        possibleStatuses.addAll(getStatusFactory().getAllVersionStatusesWithRole(null));

        for (TeamSpace team : teamsForComponent) {
            List<Role> rolesForUser = null;

            if (UserLookup.isAdmin(UserLookup.getUser())) {
                rolesForUser = FactoryLookup.getRoleFactory().getAllRoles();
            }
            else {
                rolesForUser =
                    FactoryLookup.getRoleFactory().getAllRolesForUserInTeam(team,
                        UserLookup.getUser());
            }

            for (Role role : rolesForUser) {
                List<Status> versionStatuses = getStatusFactory()
                    .getAllVersionStatusesWithRole(role.getId());

                for (Status status : versionStatuses) {
                    // The contains check drops duplicates reached through several teams or roles;
                    // the list is then sorted by the natural order of Status.
                    if (!possibleStatuses.contains(status)) {
                        possibleStatuses.add(status);
                    }
                }
            }
        }

        Collections.sort(possibleStatuses);
        return StatusResource.getInstance().toJSON(possibleStatuses,
            new JSONOutputFormatter[0]);
    }

    /**
     * A missing or deleted status is refused. A status that names a role is then allowed only for
     * administrators or users holding that role in a team containing the component.
     */
    @PUT
    @Path("/{versionId}/status/{statusName}")
    public void addStatus(@PathParam("versionId") VersionWithLockParam versionParam,
                          @PathParam("statusName") String statusName) {
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Version Status");

        Status status = getStatusFactory().getVersionStatus(statusName);

        if (status == null || status.isDeleted()) {
            throw new TranslatableException("The version status %s does not exist", statusName);
        }

        if (status.getRoleId() != null && !UserLookup.isAdmin(UserLookup.getUser())) {
            if (!hasRequiredRole(component, status)) {
                throw new TranslatableException("The user %s requires the role %s on the component "
                        + "%s to add this version status.",
                        UserLookup.getUser().getName(),
                        FactoryLookup.getRoleFactory().getRoleById(status.getRoleId()).getName(),
                        component.getName());
            }
        }

        version.addStatus(status);
    }

    /**
     * Uses the same permission, existence and role checks as addStatus before the status is
     * removed.
     */
    @DELETE
    @Path("/{versionId}/status/{statusName}")
    public void removeStatus(@PathParam("versionId") VersionParam versionParam,
            @PathParam("statusName") String statusName) {
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Version Status");
        Status status = getStatusFactory().getVersionStatus(statusName);

        if (status == null || status.isDeleted()) {
            throw new TranslatableException("The version status %s does not exist", statusName);
        }

        if (status.getRoleId() != null && !UserLookup.isAdmin(UserLookup.getUser())) {
            if (!hasRequiredRole(component, status)) {
                throw new TranslatableException("The user %s requires the role %s on the component "
                        + "%s to remove this version status.",
                        UserLookup.getUser().getName(),
                        FactoryLookup.getRoleFactory().getRoleById(status.getRoleId()).getName(),
                        component.getName());
            }
        }

        version.removeStatus(status);
    }

    /**
     * Shapes one entry of the getLinks array.
     */
    private JSONObject getVersionLinkJson(String name, String value, boolean isPriority)
        throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", name);
        result.put("value", value);
        result.put("isPriority", isPriority);
        return result;
    }

    /**
     * Priority links come first, in the iteration order of the prioritized set, followed by the
     * rest in the map's key order. A prioritized name with no entry in the map is skipped, so each
     * link appears once. Example: links {a, b, c} with priorities {b, x} give b as priority, then
     * a and c.
     */
    @GET
    @Path("/{versionId}/link")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getLinks(@PathParam("versionId") VersionParam versionParam) throws Exception {
        Version version = versionParam.getValue();

        Map<String, String> links = version.getLinks();
        Set<String> prioritizedLinks = version.getPrioritizedLinks();

        JSONArray result = new JSONArray();

        // Add the priority links first
        for (String key : prioritizedLinks) {
            if (links.containsKey(key)) {
                result.put(getVersionLinkJson(key, links.get(key), true));
            }
        }

        // Then add the non-priority links
        for (String key : links.keySet()) {
            if (!prioritizedLinks.contains(key)) {
                result.put(getVersionLinkJson(key, links.get(key), false));
            }
        }

        return result;
    }

    /**
     * A missing or null isPriority counts as false; the submitted JSON is echoed back unchanged.
     */
    @PUT
    @Path("/{versionId}/link")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addLink(@PathParam("versionId") VersionParam versionParam,
                                  JSONObject submittedJson)
            throws Exception {

        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String url = JSONUtilities.getStringFromJsonObject(submittedJson, "url");
        Boolean isPriority = JSONUtilities.getBooleanFromJsonObject(submittedJson, "isPriority");

        version.addLink(name, url, Boolean.TRUE.equals(isPriority));
        return submittedJson;
    }

    /**
     * Removal goes by name only; the body needs just a name key.
     */
    @DELETE
    @Path("/{versionId}/link")
    @Consumes(MediaType.APPLICATION_JSON)
    public void removeLink(@PathParam("versionId") VersionParam versionParam,
            JSONObject submittedJson) throws Exception {
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        String linkName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        version.removeLink(linkName);
    }

    /**
     * The body is parsed from a raw string here, and since only TRUE counts, a missing isPriority
     * clears the priority.
     */
    @PUT
    @Path("/{versionId}/updateLinkPriority")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateLinkPriority(@PathParam("versionId") VersionParam versionParam,
            String input)
            throws Exception {
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        Boolean isPriority = JSONUtilities.getBooleanFromJsonObject(submittedJson, "isPriority");

        version.updateLinkPriority(name, Boolean.TRUE.equals(isPriority));
    }

    /**
     * Compares the property sheets of the two versions' groups; PropSheetDiffReport builds the
     * JSON.
     */
    @GET
    @Path("/{versionId}/propComparison/{otherVersionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionPropertiesComparison(
            @PathParam("versionId") VersionParam ver1Param,
            @PathParam("otherVersionId") VersionParam ver2Param) throws Exception {

        Version ver1 = ver1Param.getValue();
        Version ver2 = ver2Param.getValue();

        PropSheetDiffReport propSheetDiffReport =
                new PropSheetDiffReport(ver1.getPropSheetGroup().getPropSheetSet(),
                                        ver2.getPropSheetGroup().getPropSheetSet());
        return propSheetDiffReport.toJSON();
    }

    /**
     * Creates or finds the version from its JSON, then adds files from every directory named after
     * the version name, a hyphen and the id, e.g. "1.0-" followed by the id. The loop does not
     * stop at a match, and a list with no such directory leaves the version without new files.
     */
    public Version importVersionWithArtifacts(JSONObject versionJson, List<File> versionDirs)
    throws Exception {
        Version version = parseVersionJson(versionJson);
        String versionId = JSONUtilities.getStringFromJsonObject(versionJson, "id");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");

        // look for the correct directory that matches this version
        for (File versionDir : versionDirs) {
            if (versionDir.getName().equals(versionName + "-" + versionId)) {
                // save the files using local vfs
                LocalVersionArtifactService localVersionArtifactService =
                        new LocalVersionArtifactService();
                // TODO: If we used a cached set of meta data then we could make this more efficient
                localVersionArtifactService.addFilesToVersion(version, versionDir, false);
            }
        }
        return version;
    }

    /**
     * Same as the list form, but the directory is looked up in the map by the key name-hyphen-id.
     */
    public Version importVersionWithArtifacts(JSONObject versionJson,
            Map<String, File> versionDirs) throws Exception{
        Version version = parseVersionJson(versionJson);
        String versionId = JSONUtilities.getStringFromJsonObject(versionJson, "id");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");

        File versionDir = versionDirs.get(versionName + "-" + versionId);

        // save the files using local vfs
        LocalVersionArtifactService localVersionArtifactService =
                new LocalVersionArtifactService();
        // TODO: If we used a cached set of meta data then we could make this more efficient
        localVersionArtifactService.addFilesToVersion(version, versionDir, false);

        return version;
    }

    /**
     * A sizeOnDisk of -1 is the only state accepted for an upgrade; any other value is reported as
     * already upgraded.
     */
    @GET
    @Path("{versionId}/upgrade")
    @Produces("text/plain")
    public Response upgradeVersionArtifacts(@PathParam("versionId") VersionParam versionParam)
    throws Exception {
        Version version = versionParam.getValue();
        Component component = version.getComponent();

        component.assertAction("Manage Versions");

        if (version.getSizeOnDisk() != -1) {
            throw new TranslatableException("Version "+version.getName()+" already marked as upgraded.");
        }

        CodestationUpgrader.getInstance().upgrade(version.getId());
        return Response.ok().build();
    }

    /**
     * Reports progress as the count of non-archived versions against the count still needing
     * upgrade.
     */
    @GET
    @Path("upgrades")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getUpgradeProgress()
    throws Exception {
        long total = getVersionFactory().getNonArchivedVersionCount();
        long need = getVersionFactory().getVersionsNeedingUpgradeCount();

        JSONObject result = new JSONObject();
        result.put("total", total);
        result.put("remaining", need);

        return result;
    }

    /**
     * Builds or reuses the version described by exported JSON, and the component must already
     * exist by name. Properties are used only when a new version is created; an existing version
     * keeps its properties but still takes statuses, description, type and creation date from the
     * JSON. The properties array is read without a null check, so it must be present.
     */
    private Version parseVersionJson(JSONObject versionJson)
    throws Exception {
        String componentName = JSONUtilities.getJsonObjectFromJsonObject(versionJson, "component").getString("name");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(versionJson, "description");
        Long created = JSONUtilities.getLongFromJsonObject(versionJson, "created");
        Version.VersionType versionType = JSONUtilities.getEnumFromJsonObject(versionJson, Version.VersionType.class, "type");
        JSONArray versionPropertiesJson = JSONUtilities.getJsonArrayFromJsonObject(versionJson, "properties");
        JSONArray statuses = JSONUtilities.getJsonArrayFromJsonObject(versionJson, "statuses");
        Map<String, String> versionProperties = new HashMap<String, String>();
        for (int i = 0; i < versionPropertiesJson.length(); i++) {
            JSONObject property = versionPropertiesJson.getJSONObject(i);
            String name = JSONUtilities.getStringFromJsonObject(property, "name");
            String value = JSONUtilities.getStringFromJsonObject(property, "value");
            versionProperties.put(name, value);
        }

        // We must be able to find the component on the server to import the version.
        Component component = getComponentFactory().getComponentForName(componentName);
        if (component == null) {
            throw new TranslatableException("Could not import version %s because it belongs to a " +
                    "component that does not exist on this server and was not included " +
                    "in the imported information. Make sure to provide all necessary components " +
                    "in your application.", versionName);
        }

        // If the version already exists in the component then just add to that version.
        // Otherwise create a new one with this name.
        Version version = component.getVersion(versionName);
        if (version == null) {
            version = getVersionFactory().createVersion(component, versionName, versionProperties);
        }

        // Add the statuses to the version if possible
        if (statuses != null) {
            // Statuses unknown on this server are skipped rather than failing the import.
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject statusJson = statuses.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(statusJson, "name");
                Status verStatus = getStatusFactory().getVersionStatus(name);
                if (verStatus != null) {
                    version.addStatus(verStatus);
                }
            }
        }

        version.setDescription(description);
        version.setType(versionType);
        version.setDateCreated(created);
        return version;
    }

    // Accepts a trailing file name segment in the URI, which is ignored.
    @GET
    @Path("/{versionId}/downloadArtifacts/{bogusName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAllVersionArtifacts(
                    @PathParam("versionId") VersionParam versionParam,
                    @QueryParam("encoding") String encoding,
                    @PathParam("bogusName") String bogusName) {
        // Both routes share one implementation, so the response is the same whatever trailing name
        // is given.
        return downloadAllVersionArtifacts(versionParam, encoding);
    }

    /**
     * Streams the whole artifact set as a zip named after component and version. Slashes and
     * backslashes become underscores, so component "web/app" and version "1.0" give
     * "web_app_1.0_artifacts.zip". The name is URL-encoded as UTF-8, turning spaces into "+", and
     * sent as both filename and filename*.
     */
    @GET
    @Path("/{versionId}/downloadArtifacts")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAllVersionArtifacts(
                     @PathParam("versionId") VersionParam versionParam,
                     @QueryParam("encoding") String encoding) {
        Version version = versionParam.getValue();
        Component component = version.getComponent();

        String fileName = component.getName().replaceAll("/|\\\\", "_") + "_"
                + version.getName().replaceAll("/|\\\\", "_") + "_artifacts";

        // The version id and encoding are handed to the zip writer object, which becomes the
        // response body; no file is read in this method.
        CodestationZipStreamingOutput zip =
                new CodestationZipStreamingOutput(CodestationServiceLookup.get(), version.getId(),
                        encoding);

        String encodedFileName =
                URLEncoder.encode(fileName + ".zip", StandardCharsets.UTF_8);

        return Response.ok(zip, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\""
                        + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName)
                .build();
    }

    /**
     * Streams one file. The path is not trimmed of slashes here, unlike in the compare endpoint;
     * an invalid path gives 400, a missing one 404 and a non-file 400.
     */
    @GET
    @Path("/{versionId}/downloadArtifact/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadVersionArtifact(
                     @PathParam("versionId") VersionParam versionParam,
                     @PathParam("path") String artifactPath)
    throws IOException {
        Version version = versionParam.getValue();
        CodestationService cs = CodestationServiceLookup.get();
        CodestationInputStream in;
        try {
            in = cs.openFile(version.getId(), artifactPath);
            if (in.getMeta().getType() != FileMetadata.Type.FILE) {
                in.close();
                throw new TranslatableException("Not a regular file")
                    .setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
        catch (IllegalArgumentException e) {
            throw (TranslatableException)
                new TranslatableException("Invalid path")
                    .setStatus(HttpServletResponse.SC_BAD_REQUEST)
                    .initCause(e);
        }
        catch (FileNotFoundException e) {
            throw (TranslatableException)
                new TranslatableException("File not found")
                    .setStatus(HttpServletResponse.SC_NOT_FOUND)
                    .initCause(e);
        }

        // The download name is the last path segment, so "lib/ext/a.jar" gives "a.jar", and a path
        // with no slash is used whole.
        String name = artifactPath;
        int i = artifactPath.lastIndexOf('/');
        if (i >= 0) {
            name = artifactPath.substring(i + 1);
        }
        String encodedName =
                URLEncoder.encode(name, StandardCharsets.UTF_8);
        // The open stream becomes the response body, so it is read as the response is sent, not
        // here.
        return Response.ok(in, MediaType.APPLICATION_OCTET_STREAM_TYPE)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition", "attachment; filename=\""
            + encodedName + "\"; filename*=UTF-8''" + encodedName)
            .build();
    }

    /**
     * True if any team containing the component gives the current user a role whose id equals the
     * status's role id; callers skip this check for administrators.
     */
    private boolean hasRequiredRole(Component component, Status status) {
        boolean hasRequiredRole = false;
        List<TeamSpace> teamsForComponent =
            FactoryLookup.getTeamFactory().getAllTeamsWithResource(
                    component.getSecurityResource());

         // Determine if the current user has the required role.
         for (TeamSpace team : teamsForComponent) {
             List<Role> rolesForUser =
                 FactoryLookup.getRoleFactory().getAllRolesForUserInTeam(team,
                         UserLookup.getUser());

             for (Role role : rolesForUser) {
                 if (role.getId().equals(status.getRoleId())) {
                     hasRequiredRole = true;
                 }
            }
        }
        return hasRequiredRole;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    // The rest of these are overridable so mocking can be used for testing.
    protected ServiceRegistry getServiceRegistry() {
        return ServiceRegistry.getInstance();
    }

    /**
     * Resolved from the global registry directly, not through getServiceRegistry, so overriding
     * that method does not change this lookup.
     */
    protected DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    protected TxManager getTxManager() {
        return UDTxManagerLookup.get();
    }

    /**
     * A new CLI resource per call; restoreVersionArtifacts uses it for the execute-bit setting and
     * for uploading the unpacked files.
     */
    protected VersionCLIResource getCLIResource() {
        return new VersionCLIResource();
    }
}
