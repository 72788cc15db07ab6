/*
 * Builds one new component version that merges all the versions a snapshot holds for a component.
 * merge() gets the surviving file metadata (each mapped to its source version) from a
 * MergedFileMetadataRetriever, and gets the version type and manifest format from a
 * VersionMergerManifestVersionDetector. It creates the version from the newest contributing input,
 * then stores the merged metadata, a merged packageManifest.xml and a package.zip in codestation.
 * Three maps are filled in one pass by calculateVersionMetas and shared by the manifest and zip
 * steps. All helper creation and static calls go through ZOSVersionMergerUtil, which the
 * package-private constructor accepts.
 */
package com.torrotix.ds.zos;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.cli.rest.zos.ZOSPackageManifestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;

public class VersionMerger {

    private final FileFactory ff;
    private final ZOSVersionMergerUtil util;
    private final VersionFactory versionFactory;
    /**
     * Codestation service used for uploading the merged version's artifacts and for reading each
     * input version's package.zip.
     */
    private final CodestationService cs;
    private final Component component;
    private final Snapshot snapshot;
    /**
     * Name given to the version created by createMergedVersion.
     */
    private final String newVersionName;

    /**
     * Wrapper for static methods and object creation used by the merger.
     */
    static class ZOSVersionMergerUtil {

        void setVersionProperty(Version ver, String key, String val, String defVal) {
            ZOSComponentVersionsUtils.setVersionProperty(ver, key, val, defVal);
        }

        String getCustomProperty(FileMetadata fileMeta, String key) throws JSONException {
            return ZOSComponentVersionsUtils.getCustomProperty(fileMeta, key);
        }

        String getZosContainerMetaPath(String path) {
            return ZOSComponentVersionsUtils.getZosContainerMetaPath(path);
        }

        VersionMergerManifestVersionDetector createVersionMergerManifesVersionDetector(List<Version> versions) {
            return new VersionMergerManifestVersionDetector(versions);
        }

        MergedFileMetadataRetriever createMergedFileMetadataRetriever(List<Version> versions, Component comp) {
            return new MergedFileMetadataRetriever(versions, comp);
        }

        MergedVersionMetaOnlyBuilder createMergedVersionMetaOnlyBuilder(Version version, Map<FileMetadata, Version> map) {
            return new MergedVersionMetaOnlyBuilder(version, map);
        }

        PackageZipMerger createPackageZipMerger(List<Version> vers, OutputStream os) {
            return new PackageZipMerger(vers, os);
        }

        /**
         * Writes the manifest XML into out; the caller owns the stream and must close it before
         * reading the result back.
         */
        void buildMergedManifest(ZOSComponentVersionsUtils.ManifestVersion ver, Map<String, Set<FileMetadata>> ver2Metas,
                Map<String, FileMetadata> path2Metas, OutputStream out) throws Exception {
            ZOSPackageManifestBuilder.buildPackageManifestXml(ver,
                    ver2Metas, path2Metas, out);
        }

    }

    /**
     * Resolves codestation, the version factory and the file factory from the global lookups.
     */
    public VersionMerger(Component component, Snapshot snapshot, String newVersionName) {
        this(component, snapshot, newVersionName, CodestationServiceLookup.get(),
            FactoryLookup.getVersionFactory(), FactoryLookup.getFileFactory(),
            new ZOSVersionMergerUtil());
    }

    /**
     * Each getClass() call throws NullPointerException on a null argument, so a missing dependency
     * fails here instead of partway through a merge that has already created a version.
     */
    VersionMerger(Component component, Snapshot snapshot, String newVersionName,
            CodestationService cs, VersionFactory versionFactory, FileFactory ff,
            ZOSVersionMergerUtil util) {
        this.cs = cs;
        cs.getClass();

        this.newVersionName = newVersionName;
        newVersionName.getClass();

        this.component = component;
        component.getClass();

        this.snapshot = snapshot;
        snapshot.getClass();

        this.versionFactory = versionFactory;
        versionFactory.getClass();

        this.ff = ff;
        ff.getClass();

        this.util = util;
        util.getClass();
    }

    public Version merge() throws Exception {
        // Order matters: later entries are treated as newer, both by getLatestVersionWithArtifacts
        // and by the reversal done for v2 packages.
        List<Version> componentVersions = snapshot.getVersionsForComponent(component);
        // An empty or single-version list is rejected before any version is created.
        if (componentVersions.size() < 2) {
            throw new TranslatableException("Two or more versions are needed to create a merged version.");
        }
        VersionMergerManifestVersionDetector detector = util.createVersionMergerManifesVersionDetector(componentVersions);

        MergedFileMetadataRetriever mergedVersionRetriever = util.createMergedFileMetadataRetriever(componentVersions, component);
        // Keys are the file metadata that survive the merge; values are the versions each came
        // from, so only versions contributing at least one artifact appear among the values.
        Map<FileMetadata, Version> mergedVersionMetas2VersionMap = mergedVersionRetriever.getMergedFileMetadataVersionMap();
        Collection<Version> containArtifactsVersions = mergedVersionMetas2VersionMap.values();

        // For inputs [A, B, C] where only A and B contribute files, B is returned; its property
        // sheet becomes the template for the new version.
        Version lastVersion = getLatestVersionWithArtifacts(componentVersions, containArtifactsVersions);
        if (lastVersion == null) {
            throw new TranslatableException("At least one version must have artifacts to create a merged version.");
        }

        // isFullVersionMerge also throws if any input is not stored in codestation, and it is
        // called before the new version exists.
        boolean fullVersion = detector.isFullVersionMerge();
        // Throws if any input lacks a packageManifest.xml or if inputs use different manifest
        // formats, also before the new version exists.
        ZOSComponentVersionsUtils.ManifestVersion manifestVersion = detector.getMergePackageManifestVersion();
        Version mergedVersion = createMergedVersion(lastVersion, fullVersion);

        // packZipsFromVersions reads this flag on inputs, so merging an already merged version
        // later unpacks its nested package zips.
        util.setVersionProperty(mergedVersion, "ucd.version.ismerged", "TRUE", "FALSE");
        util.setVersionProperty(mergedVersion, "ucd.repository.type", "CODESTATION", "CODESTATION");

        MergedVersionMetaOnlyBuilder builder = util.createMergedVersionMetaOnlyBuilder(mergedVersion, mergedVersionMetas2VersionMap);
        // The returned names are stored on the new version as a comma-separated property.
        Set<String> fromVersionSets = builder.build();
        setFromVersionSetProperty(mergedVersion, fromVersionSets);

        Map<String, FileMetadata> containerPath2MetasMap = new HashMap<String, FileMetadata>();//Map from containerPath to the root directory of this container
        Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap = new HashMap<String, Map<String, Set<FileMetadata>>>(); //Map from version to containerPath to its sub directories or files inside the container in packageManifestXml
        Map<String, Set<FileMetadata>> mergedVersionPath2MetasMap = new HashMap<String, Set<FileMetadata>>(); //Map from all containerPath to its sub directories or files inside the container in packageManifestXml

        Set<FileMetadata> mergedVersionMetas = mergedVersionMetas2VersionMap.keySet();

        // One pass over the surviving metadata fills all three maps; they must be complete before
        // the manifest and zip steps read them.
        calculateVersionMetas(mergedVersionMetas, versionId2Container2MetasMap, containerPath2MetasMap, mergedVersionPath2MetasMap);

        addMergedManifestXml(manifestVersion, mergedVersion, containerPath2MetasMap, mergedVersionPath2MetasMap);

        // Ids of the versions that own at least one surviving metadata, read from its
        // SYS.from.versionid property.
        Set<String> includeArtifactVersionIds = versionId2Container2MetasMap.keySet();

        packUpMergedPackageZip(manifestVersion, mergedVersion, mergedVersionMetas2VersionMap, containerPath2MetasMap,
                versionId2Container2MetasMap, includeArtifactVersionIds, componentVersions);

        return mergedVersion;
    }

    /**
     * Joins the names in the set's iteration order, e.g. {"1.0", "1.1"} gives "1.0,1.1"; an empty
     * set stores "".
     */
    private void setFromVersionSetProperty(Version mergedVersion, Set<String> fromVersionSets) {
        StringBuffer sb = new StringBuffer();
        for (String versionName : fromVersionSets) {
            sb.append(versionName);
            sb.append(",");
        }
        // The check keeps deleteCharAt from running on an empty buffer when the set is empty.
        if ( sb.toString().endsWith(",") ) {
            sb.deleteCharAt(sb.length()-1);
        }
        util.setVersionProperty(mergedVersion, "ucd.version.mergefromversions", sb.toString(), "");
    }

    /**
     * Walks from the end of the list and stops at the first version that contributed artifacts;
     * returns null if none did.
     */
    private Version getLatestVersionWithArtifacts(List<Version> componentVersions, Collection<Version> hasArtifacts) {
        Version lastVersion = null;

        for (int i = componentVersions.size()-1; i >= 0; i--) {
            if ( hasArtifacts.contains(componentVersions.get(i)) ) {
                lastVersion = componentVersions.get(i);
                break;
            }
        }
        return lastVersion;
    }

    private Version createMergedVersion(Version lastVersion, boolean fullVersion)
        throws Exception {

        // Created with an empty property map; its properties are filled from the template version
        // below.
        Version mergedVersion = versionFactory.createVersion(component, newVersionName,
            new HashMap());

        // set the merged version property sheet to be the same as lastVersion
        mergedVersion.getComponentPropSheet().addOrOverwritePropValues(lastVersion.getComponentPropSheet());

        // FULL when any input is FULL, otherwise INCREMENTAL.
        if (fullVersion) {
            mergedVersion.setType(Version.VersionType.FULL);
        }
        else {
            mergedVersion.setType(Version.VersionType.INCREMENTAL);
        }
        return mergedVersion;
    }

    /**
     * Writes the merged manifest to a temp file, then uploads it as packageManifest.xml into the
     * merged version's artifact set.
     */
    private void addMergedManifestXml(ZOSComponentVersionsUtils.ManifestVersion manifestVersion,
            Version mergedVersion,
            Map<String, FileMetadata> containerPath2MetasMap,
            Map<String, Set<FileMetadata>> mergedVersionPath2MetasMap) throws Exception {

        File tmpPackageManifestFile = ff.createTempFile("packageManifest", "xml");
        // Closing the output stream here flushes the whole XML before the file is reopened for
        // upload.
        try (OutputStream fout = ff.createFileOutputStream(tmpPackageManifestFile)) {
            util.buildMergedManifest(manifestVersion,
                    mergedVersionPath2MetasMap, containerPath2MetasMap, fout);
        }

        ArtifactSetBuilder builder = cs.createBuilder(mergedVersion.getId());

        FileMetadata packageManifestFileMeta = new FileMetadata(
                FileMetadata.Type.FILE, "packageManifest.xml", 0L);

        try (FileInputStream tmpPackageManifestfileInputStream = ff.createFileInputStream(tmpPackageManifestFile);) {
            builder.addItem(packageManifestFileMeta, tmpPackageManifestfileInputStream);
            builder.commit();
        }
        finally {
            // The temp file is removed whether or not the upload succeeded.
            tmpPackageManifestFile.delete();
            builder.abort();
        }
    }

    /**
     * Groups every surviving metadata three ways. Source version id leads to container path and
     * then to metas; container path leads to its root directory meta; container path across all
     * versions leads to metas. Files are keyed by their container path plus "/". If
     * getZosContainerMetaPath("A/B") returns "A", the file lands under "A/", matching the
     * directory entry stored as "A/".
     */
    private void calculateVersionMetas(Set<FileMetadata> fileMetadataSets,
            Map<String, Map<String, Set<FileMetadata>>> versionArtifactsMap,
            Map<String, FileMetadata> containerPath2Metas,
            Map<String, Set<FileMetadata>> allFileMetadatas) throws JSONException {

        for ( FileMetadata meta : fileMetadataSets ) {

            String fromVersionId = util.getCustomProperty(meta, "SYS.from.versionid");
            // Get-or-create the per-version map, so metas sharing a version id share one map.
            Map<String, Set<FileMetadata>> versionPathMetaSets = versionArtifactsMap.get(fromVersionId);//artifact version to container path to all sub metas
            if ( null == versionPathMetaSets ) {
                versionPathMetaSets = new HashMap<String, Set<FileMetadata>>();
                versionArtifactsMap.put(fromVersionId, versionPathMetaSets);
            }

            if ( meta.getType() == FileMetadata.Type.DIRECTORY ) {
                // The trailing slash makes directory keys match the keys built for files inside
                // them.
                String directoryPathIdentity = meta.getPath() + "/";
                containerPath2Metas.put(directoryPathIdentity, meta);
                String containerType = meta.getZosContainerType();
                // Only sequential-type directories are also listed as content under their own
                // path; other directories are recorded only as container roots.
                if (StringUtils.equalsIgnoreCase("sequential", containerType)) {//sequential dataset type

                    buildContainerPath2ArtifactMap(meta, directoryPathIdentity, versionPathMetaSets);

                    buildContainerPath2ArtifactMap(meta, directoryPathIdentity, allFileMetadatas);
                }
            }
            else {
                String containerPath = util.getZosContainerMetaPath(meta.getPath()) + "/";
                buildContainerPath2ArtifactMap(meta, containerPath, versionPathMetaSets);

                buildContainerPath2ArtifactMap(meta, containerPath, allFileMetadatas);
            }
        }
    }

    /**
     * Get-or-create the set for containerPath and add meta; equal metas collapse into one entry.
     */
    private void buildContainerPath2ArtifactMap(FileMetadata meta, String containerPath,
            Map<String, Set<FileMetadata>> versionPathMetaSets) {
        Set<FileMetadata> pathMetaSets = versionPathMetaSets.get(containerPath);
        if ( null == pathMetaSets ) {
            pathMetaSets = new HashSet<FileMetadata>();
            versionPathMetaSets.put(containerPath, pathMetaSets);
        }
        pathMetaSets.add(meta);
    }

    /**
     * Chooses how package.zip is assembled. v1 nests each contributing version's stored package
     * zip plus a per-version manifest. v2 hands the versions to PackageZipMerger. Any other format
     * value throws.
     */
    private void packUpMergedPackageZip(ZOSComponentVersionsUtils.ManifestVersion manifestVersion,
                                        Version mergedVersion,
                                        Map<FileMetadata, Version> mergedVersionMetas2VersionMap,
                                        Map<String, FileMetadata> containerPath2MetasMap,
                                        Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap,
                                        Set<String> includeArtifactVersionIds,
                                        List<Version> newestLastVersionList) throws Exception {
        switch (manifestVersion) {
            case v1_0:
                this.packUpMergedV1PackageZip(manifestVersion, mergedVersion, mergedVersionMetas2VersionMap,
                        containerPath2MetasMap, versionId2Container2MetasMap, includeArtifactVersionIds);
                break;
            case v2_0:
                // Reverses a copy, so the caller's oldest-first list is left unchanged and
                // PackageZipMerger receives newest first.
                List<Version> newestFirstVersionList = new ArrayList<>(newestLastVersionList);
                Collections.reverse(newestFirstVersionList);
                this.packUpMergedV2PackageZip(mergedVersion, newestFirstVersionList);
                break;
            default:
                throw new TranslatableException("Found unknown package manifest version: \"%s\"",
                        manifestVersion.toString());
        }
    }

    /**
     * The merged zip is written to a temp file and closed before upload; the temp file is deleted
     * in finally even if the upload fails.
     */
    private void packUpMergedV2PackageZip(Version mergedVersion, List<Version> versionsToMerge) throws IOException {
        File tempFile = ff.createTempFile("mergeTar", "zip");
        try (OutputStream os = ff.createFileOutputStream(tempFile)) {
            util.createPackageZipMerger(versionsToMerge, os).merge();
        }
        try (FileInputStream tmpZipfileInputStream = ff.createFileInputStream(tempFile);) {
            this.addPackageZipToVersion(mergedVersion, tmpZipfileInputStream);
        }
        finally {
            ff.delete(tempFile);
        }
    }

    /**
     *
     * @param manifestVersion version of the package manifest format
     * @param mergedVersion new merged version
     * @param mergedVersionMetas2VersionMap map from final file merged meta to version,
     * used to find the versions referenced by the merged version
     * @param containerPath2MetasMap map from container path to the root directory meta of the container
     * @param versionId2Container2MetasMap map get all container and its sub metas for each versionId
     * @param includeArtifactVersionIds ids of the versions whose package manifests are packed into the
     * final package.zip
     * @throws Exception
     */
    private void packUpMergedV1PackageZip(ZOSComponentVersionsUtils.ManifestVersion manifestVersion, Version mergedVersion,
            Map<FileMetadata, Version> mergedVersionMetas2VersionMap,
            Map<String, FileMetadata> containerPath2MetasMap,
            Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap,
            Set<String> includeArtifactVersionIds) throws Exception {
        File tmpZipFile = FactoryLookup.getFileFactory().createTempFile("zosTempPackage", "zip");

        ZipArchiveOutputStream zipOutputStream = null;
        try {
            zipOutputStream = FactoryLookup.getFileFactory().createZipArchiveOutputStream(tmpZipFile);

            packUpManifestXml(manifestVersion, containerPath2MetasMap, versionId2Container2MetasMap,
                    includeArtifactVersionIds, zipOutputStream);

            // The set removes duplicates, so a version contributing many files is packed once.
            Set<Version> referencedVersionsSet = new HashSet<Version>(mergedVersionMetas2VersionMap.values());

            packZipsFromVersions(containerPath2MetasMap, versionId2Container2MetasMap, cs, zipOutputStream,
                    referencedVersionsSet);
        }
        finally {
            // finish() writes the zip's central directory; it must run before the file is reopened
            // at the next step, or the uploaded archive would be incomplete.
            if ( null != zipOutputStream ) {
                zipOutputStream.flush();
                zipOutputStream.finish();
                zipOutputStream.close();
            }
        }

        try (FileInputStream tmpZipfileInputStream = new FileInputStream(tmpZipFile);) {
            addPackageZipToVersion(mergedVersion, tmpZipfileInputStream);
        }
        finally {
            ff.delete(tmpZipFile);
        }
    }

    /**
     * Uploads the stream as package.zip into a new artifact set for the merged version; the caller
     * opens and closes the stream.
     */
    private void addPackageZipToVersion(Version mergedVersion, InputStream tmpZipfileInputStream) throws IOException {
        // Insert package.zip to ArtifactSet
        FileMetadata csZipFile = new FileMetadata(FileMetadata.Type.FILE, "package.zip", 0L);

        ArtifactSetBuilder builder2 = cs.createBuilder(mergedVersion.getId());
        try {
            builder2.addItem(csZipFile, tmpZipfileInputStream);
            builder2.commit();
        }
        finally {
            builder2.abort();
        }
    }

    /**
     * For each contributing version, builds a manifest limited to that version's containers but
     * resolving roots through the shared map, and stores it in the zip. For id "42" the entry is
     * packageManifest_42.xml.
     */
    private void packUpManifestXml(ZOSComponentVersionsUtils.ManifestVersion manifestVersion,
            Map<String, FileMetadata> containerPath2MetasMap,
            Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap,
            Set<String> includeArtifactVersionIds,
            ZipArchiveOutputStream zipOutputStream) throws Exception {
        for ( String versionId : includeArtifactVersionIds ) {
            Map<String, Set<FileMetadata>> versionContainerPath2ArtifactMap = versionId2Container2MetasMap.get(versionId);
            File tmpPackageManifestFile = FactoryLookup.getFileFactory().createTempFile("packageManifest"+versionId, "xml");
            try {
                try (OutputStream fout = ff.createFileOutputStream(tmpPackageManifestFile)) {
                    ZOSPackageManifestBuilder.buildPackageManifestXml(manifestVersion,
                            versionContainerPath2ArtifactMap,
                            containerPath2MetasMap,
                            fout);
                }
                // The entry is opened only after the temp manifest is fully written and closed.
                zipOutputStream.putArchiveEntry(ff.createZipArchiveEntry("packageManifest_"+versionId+".xml"));
                try (FileInputStream tmpPackageManifestfileInputStream = new FileInputStream(tmpPackageManifestFile);) {
                    ff.copy(tmpPackageManifestfileInputStream, zipOutputStream);
                    zipOutputStream.closeArchiveEntry();
                }
            }
            finally {
                tmpPackageManifestFile.delete();
            }
        }
    }

    /**
     * Adds one nested package zip per referenced version. Merged inputs are unpacked so that only
     * their still-contributing nested zips are copied. Other inputs add their whole stored
     * package.zip as package_<id>.zip.
     */
    private void packZipsFromVersions(Map<String, FileMetadata> containerPath2MetasMap,
            Map<String, Map<String, Set<FileMetadata>>> versionId2Container2MetasMap,
            CodestationService cs, ZipArchiveOutputStream zipOutputStream,
            Set<Version> referencedVersionsSet)
            throws Exception {
        for ( Version version : referencedVersionsSet ) {
            Map<String, Set<FileMetadata>> versionContainerPath2ArtifactMap = versionId2Container2MetasMap.get(version.getId()
                .toString());

            // A merged input's package.zip holds nested package_<id>.zip entries rather than
            // deployable content.
            if ( "TRUE".equalsIgnoreCase(version.getComponentPropSheet().getPropValue("ucd.version.ismerged")) ) {
                try (ZipArchiveInputStream mergedPackageZipStream = ff.createZipArchiveInputStream(cs.openFile(version.getId(), "package.zip"));) {
                    for ( ZipArchiveEntry zipentry = mergedPackageZipStream.getNextZipEntry(); null != zipentry; zipentry = mergedPackageZipStream.getNextZipEntry() ) {
                        String entryName = zipentry.getName();
                        if ( entryName.endsWith(".zip") ) {
                            // For "package_17.zip", indexOf("_")+1 is 8 and indexOf(".") is 10,
                            // giving "17".
                            String versionId = entryName.substring(entryName.indexOf("_")+1, entryName.indexOf("."));
                            if ( null != versionId2Container2MetasMap.get(versionId) ) {
                                // The source entry is reused, and ff.copy transfers the bytes of
                                // the current entry only.
                                zipOutputStream.putArchiveEntry(zipentry);
                                ff.copy(mergedPackageZipStream, zipOutputStream);
                                zipOutputStream.closeArchiveEntry();
                            }
                        }
                    }
                }
            }
            else if ( null != versionContainerPath2ArtifactMap && containsPackageFile(versionContainerPath2ArtifactMap, containerPath2MetasMap) ) {
                zipOutputStream.putArchiveEntry(new ZipArchiveEntry("package_"+version.getId()+".zip"));
                try (CodestationInputStream zipFileInCodeStation = cs.openFile(version.getId(), "package.zip");) {
                    ff.copy(zipFileInCodeStation, zipOutputStream);
                    zipOutputStream.closeArchiveEntry();
                }
            }
        }
    }

    /**
     * Returns true as soon as one of the version's containers is neither a DELETE action nor a
     * GENERIC container type; false for an empty map.
     */
    private boolean containsPackageFile(Map<String, Set<FileMetadata>> versionContainerPath2ArtifactMap, Map<String, FileMetadata> containerPath2Metas) {
        for ( String containerPath : versionContainerPath2ArtifactMap.keySet() ) {
            FileMetadata fm = containerPath2Metas.get(containerPath);
            if ( !"DELETE".equalsIgnoreCase(fm.getZosDeployAction()) && !"GENERIC".equalsIgnoreCase(fm.getZosContainerType()) ) {
                return true;
            }
        }
        return false;
    }

}
