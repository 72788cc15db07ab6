/*
 * Settings of the local blob store. openSetsLastModified makes every open touch the blob file's
 * modification time, so the time records the last access and pruneBlob can tell a blob that was
 * read since it was checked; it defaults to true.
 */
package com.ibm.uclab.csrepl.blobstore;

public class BlobStoreOptions {
    private boolean openSetsLastModified = true;

    public boolean isOpenSetsLastModified() {
        return openSetsLastModified;
    }

    public void setOpenSetsLastModified(boolean openSetsLastModified) {
        this.openSetsLastModified = openSetsLastModified;
    }
}
