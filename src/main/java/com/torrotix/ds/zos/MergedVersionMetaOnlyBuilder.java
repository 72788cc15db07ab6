/*
 * Creates a metadata-only artifact set for one version in the Codestation service, adding every
 * entry of the supplied metadata-to-version map. Each entry is first stamped with the id and name
 * of its source version unless it already carries a source id from an earlier merge. The names of
 * all source versions are collected and returned.
 */
package com.torrotix.ds.zos;

import static java.util.Objects.requireNonNull;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;

public class MergedVersionMetaOnlyBuilder {

    /**
     * Instance wrapper over the static custom-property helpers, which lets the package-private
     * constructor take a substitute.
     */
    static class ZOSUtilHelper {
        public void setCustomProperty(FileMetadata md, String key, String value) throws JSONException {
            ZOSComponentVersionsUtils.setCustomProperty(md, key, value);
        }

        public String getCustomProperty(FileMetadata md, String key) throws JSONException {
            return ZOSComponentVersionsUtils.getCustomProperty(md, key);
        }
    }

    private final Version version;
    private final Map<FileMetadata, Version> meta2Version;
    private final CodestationService cs;
    private final ZOSUtilHelper helper;

    public MergedVersionMetaOnlyBuilder(Version version, Map<FileMetadata, Version> meta2Version) {
        this(version, meta2Version, CodestationServiceLookup.get(), new ZOSUtilHelper());
    }

    MergedVersionMetaOnlyBuilder(Version version, Map<FileMetadata, Version> meta2Version, CodestationService cs,
            ZOSUtilHelper helper) {
        this.version = requireNonNull(version);
        this.meta2Version = requireNonNull(meta2Version);
        this.cs = requireNonNull(cs);
        this.helper = requireNonNull(helper);
    }

    /**
     * Builds a meta only version, and returns the names of all versions the items come from
     */
    public Set<String> build() throws Exception {

        Set<String> names = new HashSet<>();

        // The builder targets the version being built, not the versions the items came from.
        ArtifactSetBuilder metaOnlyBuilder = cs.createMetadataOnlyBuilder(version.getId());

        // An exception while reading or writing a property leaves the loop before commit is
        // reached.
        try {

            for (Map.Entry<FileMetadata, Version> entry : meta2Version.entrySet()) {

                /*
                 * Do not overwrite if set previously
                 */
                String versionId = helper.getCustomProperty(entry.getKey(), "SYS.from.versionid");
                String versionName = helper.getCustomProperty(entry.getKey(), "SYS.from.versionname");

                // An existing source id means this item was already merged from another version,
                // so that origin is kept rather than replaced by the map's version.
                if (null == versionId) {
                    versionId = entry.getValue().getId().toString();
                    versionName = entry.getValue().getName();
                    helper.setCustomProperty(entry.getKey(), "SYS.from.versionid", versionId);
                    helper.setCustomProperty(entry.getKey(), "SYS.from.versionname", versionName);
                }

                // The set removes duplicates, so ten items drawn from two versions yield two
                // names.
                names.add(versionName);
                metaOnlyBuilder.addItem(entry.getKey(), null);

            }

            // Commit is reached only after every entry has been added.
            metaOnlyBuilder.commit();
        }

        finally {
            metaOnlyBuilder.abort();
        }

        return names;
    }
}
