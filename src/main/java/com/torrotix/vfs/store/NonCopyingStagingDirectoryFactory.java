/*
 * Returns a NonCopyingStagingDirectory, so staging through this factory records files where they
 * already lie instead of copying them; no directory is created for it.
 */
package com.torrotix.vfs.store;

import java.io.IOException;

public class NonCopyingStagingDirectoryFactory implements StagingDirectoryFactory {

    @Override
    public StagingDirectory createStagingDirectory() throws IOException {
        return new NonCopyingStagingDirectory();
    }

}
