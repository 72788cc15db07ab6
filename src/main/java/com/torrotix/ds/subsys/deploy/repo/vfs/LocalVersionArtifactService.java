/*
 * Stores and retrieves a version's artifact files through a Codestation service. The file factory,
 * the service and the zOS helper wrapper are all passed in, so each can be replaced. z/OS
 * components are imported from a package manifest plus an optional package zip. Other components
 * are imported by listing a directory tree. Checked exceptions are wrapped in RuntimeException
 * wherever the interface declares none. Deletion archives the files to a zip first when an archive
 * path is given.
 */
package com.torrotix.ds.subsys.deploy.repo.vfs;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This is a concrete implementation of {@link VersionArtifactService} which delegates all file operations
 * to a {@link CodestationService}.
 */
public class LocalVersionArtifactService implements VersionArtifactService {
    private static final Logger log = Logger.getLogger(LocalVersionArtifactService.class);
    
    private FileFactory ff;
    private CodestationService cs;
    private ZOSCompUtilsWrapper zos;
    
    /**
     * Instance wrapper around the static {@link ZOSComponentVersionsUtils} calls used by
     * {@link #addFilesToVersion(Version, File, boolean)}.
     */
    static class ZOSCompUtilsWrapper {
        File getPackageManifestFile(File dir) throws IOException {
            return ZOSComponentVersionsUtils.getPackageManifestFile(dir);
        }
        String buildPackageManifestString(InputStream is) throws IOException {
            return ZOSComponentVersionsUtils.buildPackageManifestStringFromInputStream(is, packageManifestCSEncoding());
        }
        Charset packageManifestCSEncoding() {
            return ZOSComponentVersionsUtils.getZosVersionPackageFileCsEncoding();
        }
        void buildCSArtifactSet(Version ver, String manifest) throws IOException, ParserConfigurationException, SAXException {
            ZOSComponentVersionsUtils.buildCodestationArtifactSet(ver, manifest);
        }
        void buildCSArtifactSet(Version ver, File f) throws IOException {
            ZOSComponentVersionsUtils.buildCodestationArtifactSet(ver, f);
        }
        File getPackageZip(File dir) throws IOException {
            return ZOSComponentVersionsUtils.getPackageZipFile(dir);
        }
    }
    
    public LocalVersionArtifactService() {
        this(CodestationServiceLookup.get(), new ZOSCompUtilsWrapper(), FactoryLookup.getFileFactory());
    }
    
    /**
     * Each dependency is stored and then checked for null, so a missing collaborator fails at
     * construction rather than at first use.
     */
    LocalVersionArtifactService(CodestationService cs, ZOSCompUtilsWrapper zos, FileFactory ff) {
        this.cs = cs;
        Objects.requireNonNull(cs);
        this.zos = zos;
        Objects.requireNonNull(zos);
        this.ff = ff;
        Objects.requireNonNull(ff);
    }

    @Override
    public void addFilesToVersion(Version version, File baseDir, boolean saveFileExecutionBits) {
        try {
            
            // zOS versions are built from the package manifest and package zip
            if (version.getComponent().getComponentType().equals(Component.ComponentType.ZOS)) {
                // The manifest file is found under baseDir and decoded with the zOS package
                // charset. Its text builds the artifact set, and the package zip is added only
                // when that file exists.
                FileInputStream input = ff.createFileInputStream(zos.getPackageManifestFile(baseDir));
                String pkgManifestString = zos.buildPackageManifestString(input);
                zos.buildCSArtifactSet(version, pkgManifestString);
                File packageZip = zos.getPackageZip(baseDir);
                if (packageZip.exists()) {
                    zos.buildCSArtifactSet(version, packageZip);
                }
            } else {
                FileListerBuilder flb = ff.createFileListerBuilder(baseDir);
                // With execution bits kept, only the execute permission is recorded per file;
                // otherwise no permissions are recorded.
                if (saveFileExecutionBits) {
                    flb.permissions(FileListerBuilder.Permissions.FILE_EXECUTE_ONLY);
                } else {
                    flb.permissions(FileListerBuilder.Permissions.NONE);
                }
                // Symbolic links are left out and all directories are listed, so empty directories
                // are also captured.
                flb.symlinks(FileListerBuilder.Symlinks.EXCLUDE);
                flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
                FileLister lister = flb.build();
                // The artifact set is keyed by the version id, the same key that delete, archive
                // and metadata calls use later.
                ArtifactSetBuilder builder = cs.createBuilder(version.getId());
                try {
                    builder.addFromLister(lister);
                    builder.commit();
                }
                finally {
                    builder.abort();
                }
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    @Override
    public void deleteFilesForVersion(String versionName, UUID versionId, String archivePath, String componentName)
            throws Exception {
        // Archiving runs before the delete so the files still exist when they are copied. With no
        // archive path, the files are deleted without a copy.
        if (!StringUtil.isEmpty(archivePath)) {
            archiveVersionFiles(versionName, versionId, archivePath, componentName);
        }
        cs.deleteArtifactSet(versionId);
    }

    @Override
    public void archiveVersionFiles(String versionName, UUID versionId, String destPath, String componentName)
            throws IOException {
        if (StringUtil.isEmpty(destPath)) {
            return;
        }
        
        // Made absolute so the zip lands under the configured path whatever the current working
        // directory is.
        File dir = ff.createFile(destPath).getAbsoluteFile();

        // Example: component "web" and version "1.0/rc" give the prefix "web_1.0_rc" and the file
        // "web_1.0_rc.zip".
        String prefix = componentName + "_" + versionName;
        // replace any potentially bad file characters
        prefix = replaceFileNameChars(prefix);
        
        File zip = ff.createFile(dir, prefix + ".zip");
        // The directory is created before the output stream is opened on the zip file inside it.
        dir.mkdirs();
        ZipArchiveOutputStream out = ff.createZipArchiveOutputStreamFromZip(zip);
        try {
            cs.addToZip(versionId, out, prefix);
        }
        catch (FileNotFoundException e) {
            // Missing artifact files leave an empty zip
            log.warn("Creating empty zip: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Stack trace", e);
            }
        }
        finally {
            // Closing in finally ends the stream on every path, including the empty-zip case.
            out.close();
        }
    }

    @Override
    public void commitEmptyChangeSetForVersion(Version version) {
        try {
            // Emptiness is achieved by deleting the version's whole artifact set by id.
            cs.deleteArtifactSet(version.getId());
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<FileMetadata> getMetadata(Version version) {
        try {
            return cs.getMetadata(version.getId(), null);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (FileNotFoundException e) {
            // Missing files yield an empty list; only warn when the version
            // is expected to have files on disk.
            if (version.getSizeOnDisk() > 0L) {
                log.warn("Returning empty metadata list: no artifact files for " + version.getId()
                        + ": " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace", e);
                }
            }

            return new ArrayList<FileMetadata>();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * Replaces special file name characters with underscores
     * @param input
     * @return file name with safe characters replaced
     */
    protected String replaceFileNameChars(String input) {
        // Replaces each of / \ < > : " ; | ? * with an underscore, so "a/b:c" becomes "a_b_c".
        return input.replaceAll("[/\\\\<>:\";|?*]", "_");
    }
}
