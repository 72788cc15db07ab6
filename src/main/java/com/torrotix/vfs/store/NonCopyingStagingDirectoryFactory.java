/*
 * Creates a randomly named subdirectory of java.io.tmpdir and returns a CopyingStagingDirectory
 * over it, so staging through this factory copies content exactly as the copying factory does.
 */
package com.torrotix.vfs.store;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class NonCopyingStagingDirectoryFactory implements StagingDirectoryFactory {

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
