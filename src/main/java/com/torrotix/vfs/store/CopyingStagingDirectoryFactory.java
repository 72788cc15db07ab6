/*
 * Creates each staging directory as a fresh, randomly named subdirectory of the JVM temporary
 * directory (java.io.tmpdir) and wraps it in a CopyingStagingDirectory, so separate transactions
 * get separate directories.
 */
package com.torrotix.vfs.store;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class CopyingStagingDirectoryFactory implements StagingDirectoryFactory {

    @Override
    public StagingDirectory createStagingDirectory() throws IOException {
        UUID uuid = UUID.randomUUID();
        final String directoryName = "uc-vfs-stage" + uuid.toString();
        File root = new File(System.getProperty("java.io.tmpdir"));
        final File dir = new File(root, directoryName);
        dir.mkdirs();
        return new CopyingStagingDirectory(dir);
    }

}
