package com.torrotix.ds.subsys.deploy.repo.vfs;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Provides an abstraction of an artifact storage service
 */
public interface VersionArtifactService {
    /**
     * Gets a list of the files for the version. If any files for this version cannot
     * be found, may either throw an exception or use whatever files are found, at the
     * discretion of the concrete implementing class.
     * 
     * @param version
     * @return list of {@link FileMetadata} instances for the version
     */
    List<FileMetadata> getMetadata(Version version);
    
    /**
     * Adds files to the repository from the given baseDir
     * @param version
     * @param baseDir
     * @param saveFileExecutionBits
     */
    void addFilesToVersion(Version version, File baseDir, boolean saveFileExecutionBits);
    
    /**
     * Deletes files for the version, archiving them first if an archive path is given.
     * 
     * @param versionName
     * @param versionId
     * @param archiveDirPath
     * @param componentName
     */
    void deleteFilesForVersion(String versionName, UUID versionId, String archiveDirPath, String componentName)
            throws Exception;
    
    /**
     * Stores files for version in the archive area.
     * 
     * @param versionName
     * @param versionId
     * @param archiveDirPath
     * @param componentName
     */
    void archiveVersionFiles(String versionName, UUID versionId, String archiveDirPath, String componentName)
            throws IOException;
    
    /**
     * Commits an empty change set for the version
     * @param version
     */
    void commitEmptyChangeSetForVersion(Version version);
}
