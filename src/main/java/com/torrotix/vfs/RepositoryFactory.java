/*
 * Creates Repository objects that share one base directory for tip files and one FileStore; both
 * static factories produce the same configuration. Each repository's tip file is
 * baseDir/<uuid>.tip, and getRepository calls init so an existing tip and labels are loaded before
 * it returns.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Create a new RepositoryFactory
 */
public class RepositoryFactory {

    private final File baseDir;
    private final FileStore fileStore;

    /**
     * Return a RepositoryFactory that is not configured for Clustering.
     *
     * @param baseDir The directory managed by this RepositoryFactory
     * @param fileStore  The file store for all Repositories in this baseDir
     * @return The RepositoryFactory
     */
    public static RepositoryFactory createRepositoryFactory(File baseDir,
            FileStore fileStore) {
        return new RepositoryFactory(baseDir, fileStore);
    }

    /**
     * Return a RepositoryFactory for use with Clustering.
     *
     * @param baseDir The directory managed by this RepositoryFactory
     * @param fileStore  The file store for all Repositories in this baseDir
     * @return The RepositoryFactory
     */
    public static RepositoryFactory createRepositoryFactoryWithClustering(
            File baseDir, FileStore fileStore) {
        return new RepositoryFactory(baseDir, fileStore);
    }

    /**
     * Constructor
     * @param baseDir
     * @param fileStore
     */
    private RepositoryFactory(File baseDir, FileStore fileStore) {
        this.baseDir = baseDir;
        this.fileStore = fileStore;
    }

    /**
     * Create a new repository
     * @return the repository
     */
    public Repository createRepository()
    throws Exception {
        // A random id normally has no tip file yet, so the new repository starts with no change
        // sets or labels.
        UUID id = UUID.randomUUID();

        return getRepository(id);
    }

    public Repository getRepository(UUID repositoryId)
    throws IOException {
        File tipFile = new File(baseDir, repositoryId.toString() + ".tip");
        // A new instance is built on every call with no caching, so two calls for the same id give
        // objects with separate in-memory state.
        Repository repo = new Repository(repositoryId, tipFile, fileStore);
        repo.init();
        return repo;
    }
}
