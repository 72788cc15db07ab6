/*
 * Holds one process-wide registry that ties a name to a file store and a repository factory
 * sharing one base directory. Registration builds the FileStore over basePath/files with the
 * two-level hash directory layout. It builds the repository factory over basePath/repositories,
 * backed by that store, so repositories and their file content live side by side.
 */
package com.torrotix.vfs.util;

import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.store.DirectoryBasedFileStorageAlgorithm;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.StagingDirectoryFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VFSHelper {
    
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static final VFSHelper instance = new VFSHelper();
    
    public static VFSHelper getInstance() {
        return instance;
    }

    private Map<String, FileStore> fileStoreMap;
    private Map<String, RepositoryFactory> repositoryFactoryMap;

    private VFSHelper() {
        fileStoreMap = new HashMap<>();
        repositoryFactoryMap = new HashMap<>();
    }

    public void registerVFSRepository(File basePath, String name, StagingDirectoryFactory stagingFactory) {
        File vfsFilesFile = new File(basePath, "files");
        File vfsRepositoriesFile = new File(basePath, "repositories");
        DirectoryBasedFileStorageAlgorithm algorithm = new DirectoryBasedFileStorageAlgorithm();
        FileStore fileStore = new FileStore(algorithm, vfsFilesFile, stagingFactory);
        RepositoryFactory repositoryFactory = RepositoryFactory.createRepositoryFactory(vfsRepositoriesFile, fileStore);
        // Registering the same name again replaces both entries, and lookups of a name that was
        // never registered return null.
        fileStoreMap.put(name, fileStore);
        repositoryFactoryMap.put(name, repositoryFactory);
    }
    
    public FileStore getFileStore(String name) {
        return fileStoreMap.get(name);
    }
    
    public RepositoryFactory getRepositoryFactory(String name) {
        return repositoryFactoryMap.get(name);
    }

}
