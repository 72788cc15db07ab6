/*
 * Builds a Writer for a destination path. The path is first turned into a PathUtils.Directory, and
 * the host's Windows flag is passed on so the writer knows how to read symlink failures.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

class WriterFactory {
    
    private final PathUtils pathUtils;

    private final FilesWrapper filesWrapper;
    
    private final OSHelper osHelper;
    
    WriterFactory(PathUtils pathUtils, FilesWrapper filesWrapper, OSHelper osHelper) {
        this.pathUtils = Objects.requireNonNull(pathUtils);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.osHelper = Objects.requireNonNull(osHelper);
    }
    
    Writer create(Path destination) throws IOException {
        // pathUtils.createDirectory can fail with an IOException before any Writer exists.
        return create0(pathUtils.createDirectory(destination), filesWrapper, osHelper);
    }

    /**
     * Protected so a subclass can supply a different Writer, for example one that overrides
     * writeFileContent.
     */
    protected Writer create0(PathUtils.Directory destination, FilesWrapper filesWrapper,
            OSHelper osHelper) {
        return new Writer(destination, filesWrapper, osHelper.isWindows()); 
    }
}
