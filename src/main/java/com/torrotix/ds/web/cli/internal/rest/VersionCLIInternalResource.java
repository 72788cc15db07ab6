/*
 * Receives files from the command-line client and records them as the content of a component
 * version in the Codestation artifact store. Two routes exist. In the legacy three-call route,
 * addVersionFiles writes the changeset into a transaction directory under the stage directory and
 * returns its ID. stageVersionFile then stores one hash-checked blob per call, and
 * commitAddVersionFiles feeds every entry to an ArtifactSetBuilder and deletes the directory. The
 * single multipart route streams metadata and content straight into an ArtifactSetAssembler
 * through StagedFileResult. Every endpoint first checks maintenance mode, and each route asks for
 * the component's "Manage Versions" permission.
 */
package com.torrotix.ds.web.cli.internal.rest;

import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.DataHandle;
import com.ibm.uclab.csrepl.codestation.DataSource;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.LegacyStageDirLookup;
import com.ibm.uclab.csrepl.codestation.MetadataHandle;
import com.ibm.uclab.csrepl.codestation.MetadataSource;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.codestation.CodestationHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.NotDocumented;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/version")
@NotDocumented
public class VersionCLIInternalResource {
    /**
     * Matches one or more hex digits of either case; used to reject entryContent- field names
     * whose suffix is empty or not hex before the suffix becomes a map key.
     */
    final Pattern HASH_PATTERN = Pattern.compile("\\p{XDigit}+");

    private static final Logger log = Logger.getLogger(VersionCLIInternalResource.class);

    /**
     * Add files to a version
     *
     * @param componentParam  QueryParam
     * @param versionParam    QueryParam
     * @param pathEntries        changeset
     * @throws Exception
     */
    @Deprecated
    @POST
    @Path("/addVersionFiles")
    @Produces("text/plain")
    public String addVersionFiles(
        @Description("Name/ID of the component (Only required if not using version ID)") @QueryParam("component") ComponentParam componentParam,
        @Required @Description("Name/ID of the version") @QueryParam("version") VersionParam versionParam,
        String pathEntries
    ) throws Exception {
        SystemConfiguration.getInstance()
            .checkMaintenanceMode("Unable to add files to version due to maintenance mode");

        // Lets the version be resolved against the given component; per the parameter description,
        // the component is only needed when the version is not given by ID.
        versionParam.setComponentParam(componentParam);

        // Assert that this version's Component is secure.
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        // Permission and modifiability are checked once when the transaction starts;
        // commitAddVersionFiles checks the permission again against the stored parameters.
        component.assertAction("Manage Versions");
        checkIntegrityEnforcement(version);

        // Set up the tx dir
        UUID txId = UUID.randomUUID();
        File stageDir = LegacyStageDirLookup.get();
        // The random UUID both names the transaction directory and is the token the client later
        // passes as txId to stageVersionFile and commitAddVersionFiles.
        File txDir = getFileFactory().createFile(stageDir, txId.toString()).getAbsoluteFile();

        // Stores the raw changeset and the parameters as originally given, not resolved IDs (the
        // version's component ID is stored when no component was given), so later calls resolve
        // them again; new JSONArray throws JSONException if the body is not a JSON array.
        JSONObject metaJson = new JSONObject();
        metaJson.put("paths", new JSONArray(pathEntries));
        metaJson.put("versionId", versionParam.getOriginalParam());
        metaJson.put("componentId", componentParam != null
            ? componentParam.getOriginalParam() : String.valueOf(component.getId()));

        // Write the metadata file
        File metaDataFile = getFileFactory().createFile(txDir, "metadata");
        // The directory must exist before the write; from then on the metadata file's existence is
        // what marks a live transaction.
        txDir.mkdirs();
        getFileFactory().writeTextFile(metaDataFile, metaJson.toString(), StandardCharsets.UTF_8);

        return txId.toString();
    }

    @POST
    @Path("/addVersionFilesFull")
    @Consumes("multipart/form-data")
    public void addVersionFilesFull(@Context HttpServletRequest request) throws Exception {
        SystemConfiguration.getInstance()
            .checkMaintenanceMode("Unable to add files to version due to maintenance mode");

        TxManager txman = UDTxManagerLookup.get();
        // Ends the request's database transaction before the upload is streamed; getArtifactSetId
        // opens its own short transaction when it needs one, and forceBegin in the outer finally
        // restores a transaction for the rest of the request.
        txman.forceEnd();
        try {
            ServletFileUpload upload = getFileFactory().createServletFileUpload();
            FileItemIterator itemIterator = upload.getItemIterator(request);

            if (log.isDebugEnabled()) {
                log.debug("Will stage from upload stream");
            }

            // If staging throws, stageFilesFromUpload has already aborted its assembler, so only a
            // successful staging reaches the commit and abort below.
            StagedFileResult stageResult = stageFilesFromUpload(itemIterator);
            if (log.isDebugEnabled()) {
                log.debug("Did stage from upload stream");
            }

            try {
                if (log.isDebugEnabled()) {
                    log.debug("Will commit assembler");
                }

                stageResult.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Did commit assembler");
                }
            }
            finally {
                // abort runs on every exit, after a successful commit as well as after a failed
                // one.
                stageResult.abort();
            }
        }
        finally {
            txman.forceBegin();
        }
    }

    /**
     * Stage a file to be added to a version.
     * Data on input stream is in the following order:
     *      Pathname: UTF-8 String
     *      Length: Long. If >= 0, number of bytes held in stream. Else, read to EOF.
     *      Bytes
     *      SHA-256 Hash: UTF-8 String
     * @param txId
     * @param in
     * @throws Exception
     */
    @Deprecated
    @POST
    @Path("/stageVersionFile")
    @Consumes("application/octet-stream")
    public void stageVersionFile(
        @QueryParam("txId") UUID txId,
        InputStream in
    ) throws Exception {
        SystemConfiguration.getInstance()
            .checkMaintenanceMode("Unable to stage files for version due to maintenance mode");

        // Set up the tx dir
        File stageDir = LegacyStageDirLookup.get();
        // Rebuilds the same layout addVersionFiles used: files/ holds verified blobs named by
        // their hash hex, temp/ holds the copy in progress.
        File txDir = getFileFactory().createFile(stageDir, txId.toString()).getAbsoluteFile();
        File filesDir = getFileFactory().createFile(txDir, "files");
        File tempDir = getFileFactory().createFile(txDir, "temp");

        DataInputStream dataIn = new DataInputStream(in);

        File metaDataFile = getFileFactory().createFile(txDir, "metadata");
        // Checked before any stream bytes are read; a transaction that was committed or discarded
        // no longer has its directory, so it gets the same 400.
        if (!metaDataFile.exists()) {
            Response response = Response.status(Response.Status.BAD_REQUEST).entity("No such transaction")
                .build();
            throw new WebApplicationException(response);
        }

        try {
            String metaString = getFileFactory().readTextFile(metaDataFile, StandardCharsets.UTF_8);

            JSONObject metaJson = new JSONObject(metaString);
            JSONArray pathEntriesJson = metaJson.getJSONArray("paths");

            // Permission is re-checked on every staged file, using the component parameter stored
            // at transaction start.
            checkManageVersionForComponent(metaJson);

            // Find the path in the changeset
            ClientPathEntry entry = null;
            // The first UTF string on the stream is the path; it must equal the "path" field of a
            // changeset entry exactly, and the first match wins.
            String path = getFileFactory().readUTF(dataIn);
            for (int i = 0; i < pathEntriesJson.length(); i++) {
                if (pathEntriesJson.getJSONObject(i).get("path").equals(path)) {
                    JSONObject entryJson = pathEntriesJson.getJSONObject(i);
                    entry = ClientPathEntry.fromJSON(entryJson);
                    break;
                }
            }
            if (entry == null) {
                Response response = Response.status(Response.Status.BAD_REQUEST)
                    .entity("No changeset entry for path").build();
                throw new WebApplicationException(response);
            }

            // Data stream order:
            //  length
            //  blob bytes
            //  hash
            long length = getFileFactory().readLong(dataIn);

            // Write the bytes of the file to the temp directory and produce the
            // digest of the file
            File tempFile = getFileFactory().createFile(tempDir, UUID.randomUUID().toString());
            // Created lazily, so the first staged file of a transaction sets up temp/.
            tempDir.mkdirs();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // With a non-negative length exactly that many bytes are copied; e.g. length 10 with
            // only 6 bytes sent leaves 4 unread and fails with an IOException, which the catch
            // below does not handle, so the transaction directory is kept.
            if (length >= 0) {
                long remaining = getFileFactory().copyAndDigest(dataIn, tempFile, length, digest);
                if (remaining > 0) {
                    throw new IOException("EOF before reading " + length
                        + " bytes. " + remaining + " bytes not read.");
                }
            }
            else {
                getFileFactory().copyAndDigest(dataIn, tempFile, digest);
            }
            Hash computedHash = Hash.hashForMessageDigest(digest);
            // The blob is named by the hex of the digest computed here, not the sent one, so
            // commitAddVersionFiles can find it from each entry's content hash.
            File hashFile = getFileFactory().createFile(filesDir, CodestationHelper.getHashHex(computedHash));
            filesDir.mkdirs();
            getFileFactory().move(tempFile, hashFile);
            getFileFactory().delete(tempFile);

            // Read hash
            Hash sentHash = Hash.hashForString(getFileFactory().readUTF(dataIn));

            // Validate
            if (!computedHash.equals(sentHash)) {
                // Compares the client's hash with the bytes actually received, rejecting content
                // damaged in transit.
                Response response = Response.status(Response.Status.BAD_REQUEST)
                    .entity("Remote hash did not match local hash").build();
                throw new WebApplicationException(response);
            }

            Hash entryHash = entry.getContentHash();
            // The content must also match what the changeset declared for this path, so a blob
            // cannot be staged under an entry with a different hash.
            if (!computedHash.equals(entryHash)) {
                Response response = Response.status(Response.Status.BAD_REQUEST)
                    .entity("File hash did not match changeset entry hash").build();
                throw new WebApplicationException(response);
            }
        }
        catch (WebApplicationException wae) {
            // Any rejection discards the whole transaction, including its metadata and earlier
            // staged files, so later calls with this txId get "No such transaction".
            getFileFactory().delete(txDir);
            throw wae;
        }
    }

    /**
     * Commit transaction started with {@link #addVersionFiles}
     *
     * @param txId  QueryParam
     * @throws Exception
     */
    @Deprecated
    @POST
    @Path("/commitAddVersionFiles")
    public void commitAddVersionFiles(@QueryParam("txId") UUID txId) throws Exception {
        SystemConfiguration.getInstance()
            .checkMaintenanceMode("Unable to commit files for version due to maintenance mode");

        // Set up the tx dir
        File stageDir = LegacyStageDirLookup.get();
        File txDir = getFileFactory().createFile(stageDir, txId.toString()).getAbsoluteFile();
        File filesDir = getFileFactory().createFile(txDir, "files");

        File metaDataFile = getFileFactory().createFile(txDir, "metadata");
        if (!metaDataFile.exists()) {
            Response response = Response.status(Response.Status.BAD_REQUEST).entity("No such transaction")
                .build();
            throw new WebApplicationException(response);
        }

        String metaString = getFileFactory().readText(metaDataFile, StandardCharsets.UTF_8);
        JSONObject metaJson = new JSONObject(metaString);
        JSONArray pathEntriesJson = metaJson.getJSONArray("paths");
        String versionId = metaJson.getString("versionId");
        String componentId = metaJson.getString("componentId");

        // Only non-directory entries get an expected blob under files/; entries sharing a hash
        // share one key and one file.
        PathEntry[] pathEntries = new PathEntry[pathEntriesJson.length()];
        Map<String, File> hashesToFiles = new HashMap<>();
        for (int i = 0; i < pathEntriesJson.length(); i++) {
            JSONObject entryJson = pathEntriesJson.getJSONObject(i);
            ClientPathEntry clientEntry = ClientPathEntry.fromJSON(entryJson);
            pathEntries[i] = PathEntry.fromSharedPathEntry(clientEntry);

            if (clientEntry.getType() != FileType.DIRECTORY) {
                Hash h = clientEntry.getContentHash();
                String name = CodestationHelper.getHashHex(h);
                hashesToFiles.put(name, getFileFactory().createFile(filesDir, name));
            }
        }

        // Set up the version that we're going to check
        Version version = getVersion(componentId, versionId);
        Component component = version.getComponent();
        // Permission is checked again at commit time, against the version resolved from the stored
        // parameters.
        component.assertAction("Manage Versions");

        try {
            commit(txId, pathEntries, version.getId(), hashesToFiles);
        }
        finally {
            // The directory is deleted whether the commit succeeds or fails, so a txId can be
            // committed at most once.
            getFileFactory().delete(txDir);
        }
    }

    /**
     * Reads the multipart fields in stream order: "component" and "version" set the strings later
     * resolved by getArtifactSetId, each "entryMetadata" adds one entry's metadata, and each
     * "entryContent-<hex>" adds a data stream keyed by that hash; other fields are skipped.
     * Content and metadata are linked only after the whole stream is read, because either may
     * arrive first. The result is returned uncommitted, and the caller must commit or abort it.
     */
    StagedFileResult stageFilesFromUpload(FileItemIterator itemIterator)
            throws FileUploadException, IOException, JSONException {
        CodestationService cs = CodestationServiceLookup.get();

        // Several entries may share one content hash, so each hash maps to a list of metadata
        // handles; hash2data keeps one handle per hash, and a repeated content field replaces the
        // earlier one.
        Map<String, List<MetadataHandle>> hash2meta = new HashMap<>();
        Map<String, DataHandle> hash2data = new HashMap<>();
        StagedFileResult result = new StagedFileResult(cs);
        // Set only after all associations succeed; any exception leaves it false so the finally
        // aborts the assembler.
        boolean ok = false;
        try {
            while (itemIterator.hasNext()) {
                FileItemStream item = itemIterator.next();
                if (log.isDebugEnabled()) {
                    log.debug("Received " + item.getFieldName());
                }

                // Read whole as UTF-8; a repeated field overwrites the earlier value.
                if (item.getFieldName().equals("component")) {
                    result.componentId = getFileFactory().readTextFromStream(item.openStream(), StandardCharsets.UTF_8);
                    continue;
                }

                if (item.getFieldName().equals("version")) {
                    result.versionId = getFileFactory().readTextFromStream(item.openStream(), StandardCharsets.UTF_8);
                    continue;
                }

                if (item.getFieldName().equals("entryMetadata")) {
                    String pathEntryString = getFileFactory().readTextFromStream(item.openStream(), StandardCharsets.UTF_8);
                    JSONObject pathEntryJson = new JSONObject(pathEntryString);
                    ClientPathEntry pathEntry = ClientPathEntry.fromJSON(pathEntryJson);
                    PathEntry e = PathEntry.fromSharedPathEntry(pathEntry);
                    String hash = null;
                    // Entries with no content hash still get metadata added but are never
                    // associated with data.
                    if (pathEntry.getContentHash() != null) {
                        hash = CodestationHelper.getHashHex(pathEntry.getContentHash());
                    }
                    FileMetadata meta = CodestationHelper.getMeta(e);

                    MetadataSource metadataSource = result.assembler.getSourceFactory()
                        .createMetadataSourceFromFileMetadata(meta);
                    MetadataHandle handle = result.assembler.addMetadata(metadataSource);
                    if (hash == null) {
                        continue;
                    }
                    // Example for one hash seen three times: the first handle is stored as an
                    // immutable singleton list, the second copies it into an ArrayList of size 2,
                    // and the third is added to that list in place.
                    List<MetadataHandle> list = hash2meta.get(hash);
                    if (list == null) {
                        list = Collections.singletonList(handle);
                        hash2meta.put(hash, list);
                        continue;
                    }
                    // Lists with more than one entry in hash2meta are modifiable
                    if (list.size() <= 1) {
                        list = new ArrayList<>(list);
                        list.add(handle);
                        hash2meta.put(hash, list);
                        continue;
                    }
                    list.add(handle);
                    continue;
                }
                // e.g. field "entryContent-3fa9" yields hash "3fa9".
                if (item.getFieldName().startsWith("entryContent-")) {
                    String hash = item.getFieldName().substring("entryContent-".length());
                    // Rejects an empty suffix or one with non-hex characters with a 400.
                    if (!HASH_PATTERN.matcher(hash).matches()) {
                        throw new WebApplicationException(Response.Status.BAD_REQUEST);
                    }
                    DataSource dataSource = result.assembler.getSourceFactory()
                        .createDataSourceFromInputStream(item.openStream());
                    DataHandle handle = result.assembler.addData(dataSource);
                    hash2data.put(hash, handle);
                    continue;
                }
            }

            // Associate
            for (Map.Entry<String, List<MetadataHandle>> e : hash2meta.entrySet()) {
                List<MetadataHandle> list = e.getValue();
                DataHandle data = hash2data.get(e.getKey());
                // A hash with metadata but no content field is skipped, and content with no
                // matching metadata is never associated.
                if (data == null) {
                    continue;
                }
                for (MetadataHandle meta : list) {
                    result.assembler.associate(meta, data);
                }
            }

            ok = true;
        }
        finally {
            if (!ok) {
                result.abort();
            }
        }
        return result;
    }

    /**
     * Builds the artifact set for one version: each entry is added in order with a content stream
     * chosen by its type, then the builder is committed; abort runs in the finally on every exit,
     * including after a successful commit.
     */
    private void commit(
            UUID txId,
            PathEntry[] entries,
            UUID versionId,
            Map<String, File> hashesToFiles
            ) throws Exception {
        CodestationService cs = CodestationServiceLookup.get();
        ArtifactSetBuilder builder = cs.createBuilder(versionId);
        try {
            for (PathEntry e : entries) {
                FileMetadata meta = CodestationHelper.getMeta(e);

                InputStream in = null;
                try {
                    // FILE streams the staged blob, SYMLINK stores the link target as UTF-8 bytes,
                    // DIRECTORY passes a null stream; any other type throws.
                    switch (meta.getType()) {
                        case FILE:
                            Hash h = e.getContentHash();
                            File f = hashesToFiles.get(CodestationHelper.getHashHex(h));
                            // An entry whose hash has no staged blob path rejects the whole commit
                            // with a 400.
                            if (f == null) {
                                Response response = Response.status(Response.Status.BAD_REQUEST)
                                    .entity("Missing file for hash: " + h).build();
                                throw new WebApplicationException(response);
                            }
                            in = getFileFactory().createFileInputStream(f);
                            break;
                        case SYMLINK:
                            String p = e.getLinkPath();
                            // A symlink with no link path is stored with the literal target
                            // "NOSUCHFILE".
                            if (p == null) {
                                p = "NOSUCHFILE";
                            }
                            in = getFileFactory().createByteArrayInputStream(p.getBytes(StandardCharsets.UTF_8));
                            break;
                        case DIRECTORY:
                            break;
                        default:
                            throw new RuntimeException("Missing case: " + meta.getType());
                    }

                    builder.addItem(meta, in);
                }
                finally {
                    // Each stream is closed right after its item is added, so at most one blob is
                    // open at a time.
                    if (in != null) {
                        in.close();
                    }
                }
            }

            builder.commit();
        }
        finally {
            builder.abort();
        }
    }

    /**
     * Resolves the version from the component and version strings through JSONResolver; a
     * JSONException while building the arguments is rethrown unchecked.
     */
    private Version getVersion(String component, String version) {
        try {
            JSONObject jsonArgs = new JSONObject();
            jsonArgs.put("component", component);
            jsonArgs.put("version", version);
            JSONResolver resolver = new JSONResolver(jsonArgs);
            return resolver.getVersion();
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delegates to Version.assertVersionCanBeModified; used before a legacy transaction starts and
     * when the multipart route resolves its target version.
     */
    private void checkIntegrityEnforcement(Version version) {

        version.assertVersionCanBeModified();
    }

    /**
     * Holds the assembler for one multipart upload together with the component and version strings
     * read from the form. It is also the assembler's artifact set ID source, so the target version
     * is resolved from these fields when the assembler asks, not when they arrive.
     */
    class StagedFileResult implements ArtifactSetAssemblerOptions.ArtifactSetIdSource {
        String componentId;
        String versionId;
        ArtifactSetAssembler assembler;
        /**
         * Cache of the resolved version ID; null until getArtifactSetId succeeds.
         */
        UUID versionUUID;

        StagedFileResult(CodestationService cs) throws IOException {
            ArtifactSetAssemblerOptions options = new ArtifactSetAssemblerOptions();
            // The options keep a reference to this object, so componentId and versionId set later
            // during parsing are visible when the ID is requested.
            options.setArtifactSetIdSource(this);
            assembler = cs.createAssembler(options);
        }

        void commit() throws IOException {
            assembler.commit();
        }

        void abort() throws IOException {
            assembler.abort();
        }

        /**
         * Resolves the version once and caches its UUID, so later calls skip the database. It runs
         * in its own transaction because addVersionFilesFull ended the request's transaction. A
         * failed permission or modifiability check throws before txman.commit, and end() runs
         * either way.
         */
        @Override
        public UUID getArtifactSetId() throws IOException {
            if (versionUUID != null) {
                return versionUUID;
            }
            if (log.isDebugEnabled()) {
                log.debug("StagedFileResult will resolve artifact set ID");
            }

            UUID uuid;
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                // Set up the version that we're going to check
                Version version = getVersion(componentId, versionId);
                Component component = version.getComponent();
                component.assertAction("Manage Versions");
                checkIntegrityEnforcement(version);
                versionUUID = uuid = version.getId();
                txman.commit();

            }
            finally {
                txman.end();
            }
            if (log.isDebugEnabled()) {
                log.debug("StagedFileResult did resolve artifact set ID: asid=" + uuid);
            }
            return uuid;
        }
    }

    /**
     * Looked up on every call; no instance is cached in this resource.
     */
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    /**
     * Resolves the component from the "componentId" stored in the transaction metadata and throws
     * unless the caller may manage its versions.
     */
    void checkManageVersionForComponent(JSONObject metaJson) throws Exception {
        String componentId = JSONUtilities.getStringFromJsonObject(metaJson, "componentId");
        Component component = new ComponentParam(componentId).getValue();
        component.assertAction("Manage Versions");
    }
}
