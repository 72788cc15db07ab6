/*
 * Walks a source directory tree and sends every directory, regular file and symlink it finds to a
 * CodeStation artifact set, through an ArtifactSetBuilder obtained from the client. Callers use
 * the setters to configure filters, text-file charset rules, execute-bit saving and metadata-only
 * mode before calling run, which reads them while building the file lister and the builder. Each
 * listed entry becomes a FileMetadata plus an optional content stream. The builder is committed
 * only after every entry has been added, and it is always aborted afterwards. Progress messages go
 * to the message stream when one is set, otherwise to the logger.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Client feature to upload files to CodeStation
 */
public class Upload {
    private static final Logger log = Logger.getLogger(Upload.class);

    /***************************************************************************
     * Fields
     *
     */
    protected PrintStream messageStream;
    protected CodestationClient client;
    protected File source;
    protected UUID artifactSetId;
    /**
     * A null includes or excludes list adds no pattern to the lister.
     */
    protected List<String> includes;    // ant-style filter
    protected List<String> excludes;    // ant-style filter
    /**
     * Held in normalized form with exactly one leading dot; see setTextFileExtensions.
     */
    protected List<String> textFileExtensions;
    protected Charset textFileCharset;
    /**
     * Controls both whether the lister reads permissions and whether setPerms copies them into the
     * metadata.
     */
    protected boolean saveExecuteBits;
    protected boolean metadataOnly;

    /***************************************************************************
     * Public features
     *
     */

    public Upload(CodestationClient client, File source, UUID artifactSetId) {
        this.client = client;
        this.source = source;
        this.artifactSetId = artifactSetId;
    }

    public void setMessageStream(PrintStream messageStream) {
        this.messageStream = messageStream;
    }

    /**
     * The list is copied, so later changes to the caller's list do not affect this upload; null
     * clears the filter.
     */
    public void setIncludes(List<String> includes) {
        if (includes != null) {
            includes = new ArrayList<String>(includes);
        }
        this.includes = includes;
    }

    public void setExcludes(List<String> excludes) {
        if (excludes != null) {
            excludes = new ArrayList<String>(excludes);
        }
        this.excludes = excludes;
    }

    /**
     * Each entry is trimmed, stripped of leading dots, trimmed again and given a single dot, e.g.
     * " ..txt " becomes ".txt"; entries left empty, such as "." or " ", are dropped.
     */
    public void setTextFileExtensions(List<String> textFileExtensions) {
        if (textFileExtensions != null) {
            List<String> exts = new ArrayList<String>(textFileExtensions.size());
            for (String ext : textFileExtensions) {
                ext = ext.trim();
                while (ext.startsWith(".")) {
                    ext = ext.substring(1);
                }
                ext = ext.trim();
                if (ext.length() > 0) {
                    ext = "." + ext;
                    exts.add(ext);
                }
            }
            textFileExtensions = exts;
        }
        this.textFileExtensions = textFileExtensions;
    }

    public void setTextFileCharset(Charset textFileCharset) {
        this.textFileCharset = textFileCharset;
    }

    public void setSaveExecuteBits(boolean saveExecuteBits) {
        this.saveExecuteBits = saveExecuteBits;
    }

    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }

    /**
     * Nothing is uploaded if the listing is empty; otherwise all entries go into one builder, so a
     * failure part way through commits none of them.
     */
    public void run() throws IOException {
        print("Uploading files in " + source.getAbsolutePath());

        FileListerBuilder flb = new FileListerBuilder(source);
        // Directories are listed as their own entries, and symlinks are listed as SYMLINK entries
        // whose linkPath is sent as content.
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        if (saveExecuteBits) {
            // Permissions are requested only when execute bits are saved, matching the early
            // return in setPerms.
            flb.permissions(FileListerBuilder.Permissions.FILE_EXECUTE_ONLY);
        }

        if (includes != null) {
            flb.includes().addAll(includes);
        }
        if (excludes != null) {
            flb.excludes().addAll(excludes);
        }

        FileLister lister = flb.build();

        List<TypedFile> files = lister.list();
        // Returning here happens before any builder exists, so there is nothing to commit or
        // abort.
        if (files.isEmpty()) {
            print("Found no files");
            return;
        }

        // Records whether commit finished, so the finally block can report an aborted upload.
        boolean committed = false;
        ArtifactSetBuilder builder;

        if (metadataOnly) {
            builder = client.createMetadataOnlyBuilder(artifactSetId);
        }
        else {
            builder = client.createBuilder(artifactSetId);
        }
        try {
            for (TypedFile typedFile : files) {
                // Maps the entry's path, relative to source, back to a File on disk for reading
                // content and timestamps.
                File file = typedFile.translate(source);

                // A FileNotFoundException for one entry skips only that entry; the loop continues
                // and the other entries are still committed.
                try {
                    FileMetadata.Type type;
                    InputStream content;
                    switch (typedFile.type()) {
                    case DIRECTORY:
                        type = FileMetadata.Type.DIRECTORY;
                        content = null;
                        break;
                    case REGULAR:
                        type = FileMetadata.Type.FILE;
                        content = new FileInputStream(file);
                        break;
                    case SYMLINK:
                        type = FileMetadata.Type.SYMLINK;
                        // The symlink's content is its target path encoded as UTF-8 bytes.
                        content = new ByteArrayInputStream(typedFile.linkPath().getBytes(StandardCharsets.UTF_8));
                        break;
                    default:
                        throw new RuntimeException("Missing case: " + typedFile.type());
                    }
                    try {
                        FileMetadata meta = new FileMetadata(type, typedFile.path(), 0L);
                        meta.setLastModified(file.lastModified());
                        setCharset(meta);
                        setPerms(meta, typedFile.permissionView(UnixPermissions.class));

                        print("Uploading: " + meta.getPath());

                        builder.addItem(meta, content);
                    }
                    finally {
                        // The stream is closed whether or not addItem succeeded; directories have
                        // no stream to close.
                        if (content != null) {
                            content.close();
                        }
                    }
                }
                catch (FileNotFoundException e) {
                    // ignore
                }
            }
            builder.commit();
            committed = true;
            print("Files committed");
        }
        finally {
            // Runs after both success and failure; ArtifactSetBuilderImpl.abort does nothing once
            // commit has cleared its state, and on failure it discards the partial work before the
            // exception propagates.
            builder.abort();
            if (!committed) {
                print("Upload aborted due to error");
            }
        }
    }

    /***************************************************************************
     * Implementation
     *
     */

    private void setCharset(FileMetadata meta) {
        // A charset is recorded only when both a charset and at least one extension are set; the
        // first extension that is a case-sensitive suffix of the path wins, e.g. "docs/readme.txt"
        // with [".md", ".txt"] gets the charset name.
        if (textFileCharset == null) {
            return;
        }
        if (textFileExtensions == null || textFileExtensions.isEmpty()) {
            return;
        }

        for (String ext : textFileExtensions) {
            if (meta.getPath().endsWith(ext)) {
                meta.setCharset(textFileCharset.name());
                break;
            }
        }
    }

    /**
     * Copies owner, group and mode only when execute bits are saved and the lister supplied a
     * permission view; an empty user or group name is stored as null rather than as "".
     */
    private void setPerms(FileMetadata meta, UnixPermissions perms) {
        if (!saveExecuteBits) {
            return;
        }
        if (perms == null) {
            return;
        }

        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();

        if (user != null && user.length() == 0) {
            user = null;
        }
        if (group != null && group.length() == 0) {
            group = null;
        }

        meta.setUnixUser(user);
        meta.setUnixGroup(group);
        meta.setUnixMode(mode);
    }

    /**
     * Falls back to the logger so messages are never lost when no stream was set.
     */
    private void print(String msg) {
        if (messageStream == null) {
            log.info(msg);
        }
        else {
            messageStream.println(msg);
        }
    }
}
