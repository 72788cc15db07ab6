/*
 * Fetches an artifact set into a local directory: GET <service>/<setId>/zip returns the set as a
 * zip (as the server's addToZip writes it), which is spooled to a temporary file beside the target
 * and then unpacked into the target directory. Directories, files and Unix symlink entries are
 * recreated with their Unix permissions (where the file system has them) and modification times;
 * entry names that would leave the target are refused.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFileAttributeView;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class Download extends DownloadBase {
    private static final Logger log = Logger.getLogger(Download.class);

    private static final PosixFilePermission[] MODE_BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
    };

    public Download(CodestationClient client, File target, UUID artifactSetId) {
        super(client, target, artifactSetId);
    }

    @Override
    protected void download() throws IOException {
        print("Downloading artifact set " + artifactSetId + " to " + target);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Path zipFile = Files.createTempFile(parent == null ? null : parent.toPath(), "download-", ".zip");
        try {
            fetch(zipFile);
            unpack(zipFile.toFile());
        }
        finally {
            Files.deleteIfExists(zipFile);
        }
        print("Download complete");
    }

    private void fetch(Path zipFile) throws IOException {
        String reqUrl = String.format("%s/%s/zip", client.getServiceUrl(), artifactSetId);
        HttpGet req = new HttpGet(reqUrl);
        MessageDigest dig = com.ibm.uclab.csrepl.client.CodestationDigesters.preferred();
        req.setHeader("X-Codestation-Digest-Algorithm", dig.getAlgorithm());
        if (log.isDebugEnabled()) {
            log.debug("Executing: GET " + reqUrl);
        }
        Errors.CallResult result = new Errors.CallResult("GET", reqUrl, req, client.getHttpClient().execute(req));
        HttpEntity entity = result.res.getEntity();
        try {
            if (result.res.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
                throw CodestationClient.errors.defaultArtifactSetErrorSwitch(artifactSetId, result);
            }
            InputStream body = entity.getContent();
            // the server appends the digest only when it accepted the requested algorithm
            if (result.res.getFirstHeader("X-Codestation-Digest-Algorithm") != null) {
                body = new HashCheckingInputStream(body, dig);
            }
            try (InputStream in = body) {
                Files.copy(in, zipFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally {
            EntityUtils.consumeQuietly(entity);
        }
    }

    private void unpack(File zip) throws IOException {
        Path root = target.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        List<Object[]> dirTimes = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<ZipArchiveEntry> entries = zf.getEntriesInPhysicalOrder();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                Path dst = root.resolve(entry.getName()).normalize();
                if (!dst.startsWith(root)) {
                    throw new IOException("Zip entry leaves the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    requireInside(root, dst);
                    Files.createDirectories(dst);
                    setMode(dst, entry);
                    dirTimes.add(new Object[] {dst, entry.getTime()});
                    continue;
                }
                requireInside(root, entry.isUnixSymlink() ? dst.getParent() : dst);
                Files.createDirectories(dst.getParent());
                if (entry.isUnixSymlink()) {
                    String linkTarget;
                    try (InputStream in = zf.getInputStream(entry)) {
                        linkTarget = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    Files.deleteIfExists(dst);
                    try {
                        Files.createSymbolicLink(dst, dst.getFileSystem().getPath(linkTarget));
                    }
                    catch (FileAlreadyExistsException e) {
                        throw new IOException("Cannot replace " + dst + " with a symlink", e);
                    }
                    continue;
                }
                try (InputStream in = zf.getInputStream(entry);
                     OutputStream out = Files.newOutputStream(dst)) {
                    in.transferTo(out);
                }
                setMode(dst, entry);
                if (entry.getTime() > 0) {
                    dst.toFile().setLastModified(entry.getTime());
                }
            }
        }
        // after the files, since writing into a directory changes its time
        for (Object[] dt : dirTimes) {
            long time = (Long) dt[1];
            if (time > 0) {
                ((Path) dt[0]).toFile().setLastModified(time);
            }
        }
    }

    private static void requireInside(Path root, Path path) throws IOException {
        Path p = path;
        while (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            p = p.getParent();
        }
        if (!p.toRealPath().startsWith(root.toRealPath())) {
            throw new IOException("Zip entry leaves the target directory: " + path);
        }
    }

    private static void setMode(Path path, ZipArchiveEntry entry) throws IOException {
        if (entry.getPlatform() != ZipArchiveEntry.PLATFORM_UNIX) {
            return;
        }
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (view == null) {
            return;
        }
        int mode = entry.getUnixMode() & 0777;
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < MODE_BITS.length; i++) {
            if ((mode & (1 << i)) != 0) {
                perms.add(MODE_BITS[i]);
            }
        }
        view.setPermissions(perms);
    }
}
