/*
 * A z/OS artifact (a data set, a member or a directory) gathered across several component
 * versions: its meta path, display name, whether it is a container, the metadata of the first
 * version that listed it, and each version it appears in with the action taken there, in the
 * order added.
 */
package com.torrotix.ds.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZOSArtifactVersionsItem {

    private String path;
    private String artifactName;
    private boolean dir;
    private FileMetadata meta;
    private final List<ZosVersionItem> versionItems = new ArrayList<ZosVersionItem>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public FileMetadata getMeta() {
        return meta;
    }

    public void setMeta(FileMetadata meta) {
        this.meta = meta;
    }

    public void addVersionItem(ZosVersionItem item) {
        versionItems.add(item);
    }

    /**
     * The versions in the order they were added; the list cannot be changed through this view.
     */
    public List<ZosVersionItem> getVersionItems() {
        return Collections.unmodifiableList(versionItems);
    }
}
