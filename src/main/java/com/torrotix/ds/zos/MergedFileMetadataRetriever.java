/*
 * Builds a map from each component artifact's file metadata to the version it should be taken
 * from, walking the versions in list order so that an entry from a later version replaces one with
 * the same identifying path from an earlier version. Only metadata-only entries whose container
 * type is neither "directory" nor "file" take part. Container entries (directory type, not
 * sequential) are also tracked by their raw path, and each newer copy inherits the custom
 * properties it lacks from the copy it replaces. Containers that no kept non-directory entry
 * points to are then removed from the result.
 */
package com.torrotix.ds.zos;

import static java.util.Objects.requireNonNull;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Generator for generating merged file metadata and version map
 */
public class MergedFileMetadataRetriever {

    /**
     * Instance wrapper over the static ZOSComponentVersionsUtils calls, which lets the
     * package-private constructor take a substitute.
     */
    static class ZOSComponentVersionHelper {
        String removeDots(String path, int ignore) {
            return ZOSComponentVersionsUtils.removeDots(path, ignore);
        }

        String getZosContainerMetaPath(String containedPath) {
            return ZOSComponentVersionsUtils.getZosContainerMetaPath(containedPath);
        }

        public String removeZosArtifactActionSuffixFromMetaPath(String path) {
            return ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath(path);
        }
    }

    private final List<Version> orderedVersions;
    private final Component component;
    private final ZOSComponentVersionHelper helper;
    private final VersionArtifactService vas;

    /**
     * Uses the VersionArtifactService registered in the ServiceRegistry, so that registry must be
     * populated before this is called.
     */
    public MergedFileMetadataRetriever(List<Version> orderedVersions, Component component) {
        this(orderedVersions, component, new ZOSComponentVersionHelper(),
                ServiceRegistry.getInstance().getInstance(VersionArtifactService.class));
    }

    /**
     * All four arguments are required; a null throws NullPointerException at construction rather
     * than later in the merge.
     */
    MergedFileMetadataRetriever(List<Version> orderedVersions, Component component, ZOSComponentVersionHelper helper,
            VersionArtifactService vas) {
        this.component = requireNonNull(component);
        this.orderedVersions = requireNonNull(orderedVersions);
        this.helper = requireNonNull(helper);
        this.vas = requireNonNull(vas);
    }

    /**
     * Get FileMetadata and it's corresponding
     * merged version map
     */

    public Map<FileMetadata, Version> getMergedFileMetadataVersionMap() throws JSONException {
        Map<String, FileMetadata> path2FileMeta = new HashMap<>();
        Map<String, Version> path2Version = new HashMap<>();
        // The component's ignore-qualifiers count is read once and applied to every non-file,
        // non-directory path through removeDots.
        int ignoreQualifiers = component.getIgnoreQualifiers();
        Map<String, FileMetadata> containerPathMap = new HashMap<>();

        // Order matters: puts below overwrite, so the last version in the list wins for any shared
        // identifying path.
        for (Version version : orderedVersions) {
            List<FileMetadata> metas = vas.getMetadata(version);

            for (FileMetadata fileMeta : metas) {
                String containerType = fileMeta.getZosContainerType();

                if ( !fileMeta.isMetaOnly() || StringUtils.equalsIgnoreCase("directory", containerType)
                        || StringUtils.equalsIgnoreCase("file", containerType)) {
                    continue;
                }
                String metaPath = fileMeta.getPath();

                FileMetadata.Type type = fileMeta.getType();

                String path = getIdentifyPath(metaPath, type, containerType, ignoreQualifiers);

                if (type == FileMetadata.Type.DIRECTORY
                        && !StringUtils.equalsIgnoreCase("sequential", containerType)) {
                    // Before the old container entry at this raw path is replaced, its custom
                    // properties are copied into the new one, so properties set only in an earlier
                    // version survive.
                    if (null != (containerPathMap.get(metaPath))) {
                        mergeArtifactCustomProperties(containerPathMap.get(metaPath), fileMeta);
                    }
                    containerPathMap.put(metaPath, fileMeta);
                }

                // Both maps use the same key, so they always stay in step and the final loop can
                // pair each kept entry with its version.
                path2FileMeta.put(path, fileMeta);
                path2Version.put(path, version);
            }

        }

        Map<FileMetadata, Version> meta2Version = new HashMap<>();
        Set<FileMetadata> hasArtifactsContainerSet = new HashSet<>();
        // Each kept member entry marks its container as having artifacts; the container is found
        // by deriving its meta path from the member path, which must match the raw path the
        // container was stored under.
        for (String path : path2FileMeta.keySet()) {
            FileMetadata metaData = path2FileMeta.get(path);
            meta2Version.put(metaData, path2Version.get(path));

            if (metaData.getType() != FileMetadata.Type.DIRECTORY) {
                String metaContainerPath = helper.getZosContainerMetaPath(metaData.getPath());
                hasArtifactsContainerSet.add(containerPathMap.get(metaContainerPath));
            }
        }

        // Example: containers A and B were seen, but only A has a member left after merging; B
        // ends up here and is removed from the result.
        Set<FileMetadata> noArtifactContainers = new HashSet<>(containerPathMap.values());
        noArtifactContainers.removeAll(hasArtifactsContainerSet);

        meta2Version.keySet().removeAll(noArtifactContainers);

        return meta2Version;
    }

    /**
     * Merge custom properties from two meta data. Second argument takes priority. Modify the
     * second argument
     */
    private void mergeArtifactCustomProperties(FileMetadata oldMeta, FileMetadata newMeta) throws JSONException {

        // Nothing to carry forward when the older entry has no custom properties object.
        JSONObject oldProperties = getCustomPropertiesJson(oldMeta);

        if (null == oldProperties) {
            return;
        }

        JSONObject newProperties = getCustomPropertiesJson(newMeta);
        if (null == newProperties) {
            // When the newer entry has no properties, the older object itself is attached to it.
            setCustomPropertyJson(newMeta, oldProperties);
        } else {

            // Only keys missing from the newer properties are copied, so for old {x:1, y:2} and
            // new {y:3} the result is {x:1, y:3}.
            Iterator<String> oldPropertiesIterator = oldProperties.keys();

            while (oldPropertiesIterator.hasNext()) {
                String oldPropertyKey = oldPropertiesIterator.next();
                if (newProperties.has(oldPropertyKey)) {
                    /* Keep new properties */
                } else {
                    newProperties.put(oldPropertyKey, oldProperties.get(oldPropertyKey));
                }
            }

        }

    }

    /**
     * Gets the path of the item to be used for identification
     */

    private String getIdentifyPath(String path, FileMetadata.Type type, String containerType, int ignoreQualifiers) {
        if (!StringUtils.equalsIgnoreCase("file", containerType)
                && !StringUtils.equalsIgnoreCase("directory", containerType)) {
            path = helper.removeDots(path, ignoreQualifiers);
        }
        if ((type != FileMetadata.Type.DIRECTORY)
                || (StringUtils.equalsIgnoreCase("sequential", containerType))) {
            path = helper.removeZosArtifactActionSuffixFromMetaPath(path);
        }
        return path;
    }

    /**
     * Fetches the JSONObject corresponding to
     * 'zOSCustomerPropertiesKey' custom property
     */
    private static JSONObject getCustomPropertiesJson(FileMetadata fileMeta) throws JSONException {

        // Returns null when the entry has no user attributes or they lack the custom properties
        // key.
        JSONObject ret = null;

        if (null != fileMeta.getUserAttributes()
                && fileMeta.getUserAttributes().has("zOSCustomerPropertiesKey")) {
            ret = fileMeta.getUserAttributes().getJSONObject("zOSCustomerPropertiesKey");
        }

        return ret;
    }

    /**
     * Sets the JSONObject as 'zOSCustomerPropertiesKey' custom property
     */

    private static void setCustomPropertyJson(FileMetadata fileMeta, JSONObject jsonObject) throws JSONException {
        JSONObject userAttributes = fileMeta.getUserAttributes();

        // Entries without user attributes get a fresh object tagged with attribute format version
        // "1" before the properties are stored.
        if (null == userAttributes) {
            userAttributes = new JSONObject();
            userAttributes.put("zOSFileUserAttributesVersion", "1");
            fileMeta.setUserAttributes(userAttributes);
        }

        userAttributes.put("zOSCustomerPropertiesKey", jsonObject);
    }

}
