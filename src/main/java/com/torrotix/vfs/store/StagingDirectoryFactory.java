/*
 * Creates the staging directory of each new FileStore transaction.
 */
package com.torrotix.vfs.store;

import java.io.IOException;

/**
 * Factory of {@link StagingDirectory} instances, one per transaction.
 */
public interface StagingDirectoryFactory {

    /**
     * @return a new, empty staging directory
     * @throws IOException if it cannot be created
     */
    public StagingDirectory createStagingDirectory() throws IOException;
}
