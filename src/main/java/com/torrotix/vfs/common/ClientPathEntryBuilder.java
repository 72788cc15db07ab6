/*
 * Lists a directory tree and turns each regular file, directory and symlink in it into a
 * ClientPathEntry. It also works as a fluent builder for one entry, where build() passes the whole
 * builder to the ClientPathEntry constructor. buildEntries() puts the private listing settings
 * into a FileListerBuilder, hashes each regular file and adds an optional path prefix to each
 * path. It then tags regular files whose names end in one of the given extensions with the
 * configured charset. The setters only store values; nothing is checked until build() or
 * buildEntries() runs.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientPathEntryBuilder {
    /**
     * These package-private fields are the values a single entry is built from, read by
     * ClientPathEntry when build() passes this builder to it.
     */
    String path;
    Hash contentHash;
    FileType type;
    long length;
    Long lastModified;
    String linkPath;
    Set<?> permissionViews;
    /**
     * Starts empty and is only appended to, so repeated additionalHashes calls add to the list
     * instead of replacing it.
     */
    List<Hash> additionalHashes = new ArrayList<Hash>();
    int version;
    Charset charset;
    
    /**
     * These private fields are used only by buildEntries() to configure the listing, prefixing and
     * charset tagging.
     */
    private String[] extensions;
    private String[] includes;
    private String[] excludes;
    private String pathPrefix;
    private FileListerBuilder.Symlinks symlinks;
    private FileListerBuilder.Permissions permissions;
    private FileListerBuilder.Directories directories;
    private String[] hashAlgorithms;
    private File baseFile;
    
    public ClientPathEntryBuilder path(String path) {
        this.path = path;
        return this;
    }
    
    public ClientPathEntryBuilder baseFile(File baseFile) {
        this.baseFile = baseFile;
        return this;
    }

    public ClientPathEntryBuilder hash(Hash contentHash) {
        this.contentHash = contentHash;
        return this;
    }

    public ClientPathEntryBuilder type(FileType type) {
        this.type = type;
        return this;
    }

    public ClientPathEntryBuilder length(long length) {
        this.length = length;
        return this;
    }

    public ClientPathEntryBuilder lastModified(Long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public ClientPathEntryBuilder linkPath(String linkPath) {
        this.linkPath = linkPath;
        return this;
    }

    public ClientPathEntryBuilder permissionsViews(Set<?> permissionViews) {
        this.permissionViews = permissionViews;
        return this;
    }
    
    public ClientPathEntryBuilder permissions(FileListerBuilder.Permissions permissions) {
        this.permissions = permissions;
        return this;
    }
    
    /**
     * A null list is ignored, and each element is copied into the builder's own list, so later
     * changes to the caller's list have no effect here.
     */
    public ClientPathEntryBuilder additionalHashes(List<Hash> additionalHashes) {
        if (additionalHashes != null) {
            for (Hash hash : additionalHashes) {
                this.additionalHashes.add(hash);
            }
        }
        return this;
    }
    
    public ClientPathEntryBuilder version(int version) {
        this.version = version;
        return this;
    }
    
    public ClientPathEntryBuilder charset(Charset charset) {
        this.charset = charset;
        return this;
    }
    
    public ClientPathEntryBuilder extensions(String[] extensions) {
        this.extensions = extensions;
        return this;
    }

    public ClientPathEntry build() {
        return new ClientPathEntry(this);
    }
    
    public ClientPathEntryBuilder includes(String[] includes) {
        this.includes = includes;
        return this;
    }
    
    public ClientPathEntryBuilder excludes(String[] excludes) {
        this.excludes = excludes;
        return this;
    }
    
    public ClientPathEntryBuilder pathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        return this;
    }

    public ClientPathEntryBuilder symlinks(FileListerBuilder.Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    public ClientPathEntryBuilder directories(FileListerBuilder.Directories directories) {
        this.directories = directories;
        return this;
    }
    
    /**
     * For regular files the first algorithm gives the content hash and the rest become additional
     * hashes, so buildEntries() needs at least one algorithm whenever the listing contains a
     * regular file.
     */
    public ClientPathEntryBuilder hashAlgorithms(String...hashAlgorithms) {
        this.hashAlgorithms = hashAlgorithms;
        return this;
    }

    /**
     * Mutates pathPrefix and extensions as a side effect; the normalised values stay in the
     * builder after the call.
     */
    public ClientPathEntry[] buildEntries() throws NoSuchAlgorithmException, IOException {
        FileListerBuilder builder = new FileListerBuilder(baseFile);
        if (includes != null) {
            builder.include(includes);
        }
        if (excludes != null) {
            builder.exclude(excludes);
        }
        // Example: "\\builds\\v1\\" becomes "/builds/v1/", then "/builds/v1", then "builds/v1", so
        // the prefix is joined with exactly one "/" below.
        if (!StringUtil.isEmpty(pathPrefix)) {
            // Replace \ with /
            pathPrefix = pathPrefix.replace('\\', '/');
            // Trim end "/"s
            while (pathPrefix.endsWith("/")) {
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
            }
            // Trim front "/"s
            while (pathPrefix.startsWith("/")) {
                pathPrefix = pathPrefix.substring(1);
            }
        }
        // An empty array makes the charset loop at the end do nothing.
        if (extensions == null) {
            extensions = new String[0];
        }

        // Settings that were never set are passed to the FileListerBuilder as null.
        builder.permissions(permissions);
        builder.symlinks(symlinks);
        builder.directories(directories);

        FileLister lister = builder.build();

        List<TypedFile> entryList = lister.list();

        List<ClientPathEntry> pathEntryList = new ArrayList<ClientPathEntry>();
        // Add a directory with the prefix as the path
        if (!StringUtil.isEmpty(pathPrefix)) {
            // This entry is built with only its path set and is placed first, before any listed
            // entry.
            pathEntryList.add(new ClientPathEntryBuilder().path(pathPrefix).build());
        }
        for (TypedFile typedFile : entryList) {
            String path = typedFile.path();
            // Length and timestamp are read from disk with the unprefixed path, because the prefix
            // exists only in the produced entries.
            File file = new File(baseFile, path);
            long length = file.length();
            long lastModified = file.lastModified();
            String linkPath = typedFile.linkPath();
            Set<?> permissionViews = typedFile.permissionViews();

            // Add a prefix
            if (!StringUtil.isEmpty(pathPrefix)) {
                // Example: listed path "src/a.txt" with prefix "builds/v1" becomes
                // "builds/v1/src/a.txt".
                path = pathPrefix + "/" + path;
            }

            // Listed files of any other type produce no entry.
            if (FileType.REGULAR.equals(typedFile.type())) {
                List<Hash>hashes = Hash.hashesForFile(file, hashAlgorithms);
                // hashesForFile keeps the order of hashAlgorithms, so removing index 0 leaves only
                // the additional hashes.
                Hash hash = hashes.remove(0);
                pathEntryList.add(ClientPathEntry.createFile(path, null, hash, length, lastModified, permissionViews, hashes));
            
            }
            else if (FileType.DIRECTORY.equals(typedFile.type())) {
                pathEntryList.add(ClientPathEntry.createDirectory(path, lastModified, permissionViews));
            }
            else if (FileType.SYMLINK.equals(typedFile.type())) {
                pathEntryList.add(ClientPathEntry.createSymlink(path, linkPath, lastModified, permissionViews));
            }
        }
        Matcher matcher = null;
        Pattern pattern = null;
        // Each extension becomes a full-match regex tested against the entry name. For example,
        // "txt" gives ".*\\.txt", which matches "a.txt" but not "a.txt.bak".
        for (String extension : extensions) {
            pattern = Pattern.compile(".*\\." + extension);
            for (ClientPathEntry pathEntry : pathEntryList) {
                if (pathEntry.getType().equals(FileType.REGULAR)) {
                    matcher = pattern.matcher(pathEntry.getName());
                    if (matcher.matches()) {
                        // If charset() was never called, matching entries receive null.
                        pathEntry.setCharset(charset);
                    }
                }
            }
        }

        return pathEntryList.toArray(new ClientPathEntry[pathEntryList.size()]);
    }
}
