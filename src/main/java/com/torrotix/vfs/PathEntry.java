/*
 * Models one path in a versioned file tree: a regular file, a directory or a symlink, with its
 * content hash, length, modification time, link target, permission views and extra hashes. Entries
 * are made through PathEntryBuilder in one of four ways: from the static factories, by walking a
 * directory on disk, by converting a ClientPathEntry, or from a compact JSON record whose
 * remaining metadata is then read from a FileStore through a MetadataRef. getEntryMetadata writes
 * the full metadata as UTF-8 JSON and loadMetadata reads it back. Likewise toJSON writes the
 * compact record that fromJSON reads, so the key names on each side must stay in step. At change
 * set commit an entry is copied and the copy is stamped with a change set, a version and a
 * metadata reference.
 */
package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.unix.ModeParseException;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An entry for a path in the file system
 */
public class PathEntry implements ServerObject {

    /** Logger */
    private static final Logger log = Logger.getLogger(Repository.class);

    /**
     * Public names of the searchable fields of an entry; nothing in this class reads them.
     */
    public static final String SEARCH_FIELD_PATH = "path";
    public static final String SEARCH_FIELD_NAME = "name";
    public static final String SEARCH_FIELD_HASH = "hash";
    public static final String SEARCH_FIELD_TYPE = "type";

    /**
     * Regex for list of UNIX Permissions as a String
     */
    private static final Pattern unixPermsPattern = Pattern.compile("([^:]*):([^:]*):([^:]*)");

    /**
     * Creates a PathEntry for a directory path
     * @param path the path
     * @param lastModified
     * @param permissionViews
     * @return a PathEntry
     */
    public static PathEntry createDirectory(String path, Long lastModified,
            Set<?> permissionViews) {
        // Directories always get length 0 and no hash. If the builder throws IOException it is
        // dropped and null is returned, so callers must expect a possible null.
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(path).type(FileType.DIRECTORY)
                    .length(0).lastModified(lastModified).permissionViews(permissionViews)
                    .build();
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    /**
     * Creates a PathEntry for a file path
     * @param path the path
     * @param hash
     * @param length
     * @param lastModified
     * @param permissionViews
     * @return a PathEntry
     */
    public static PathEntry createFile(String path, Hash hash, long length,
            Long lastModified, Set<?> permissionViews) {
        // Same as the six-argument form with no additional hashes.
        return createFile(path, hash, length, lastModified, permissionViews, null);
    }

    /**
     * Creates a PathEntry for a file path
     * @param path the path
     * @param hash
     * @param length
     * @param lastModified
     * @param permissionViews
     * @param additionalHashes
     * @return a PathEntry
     */
    public static PathEntry createFile(String path, Hash hash, long length,
            Long lastModified, Set<?> permissionViews, List<Hash> additionalHashes) {
        // As with directories, an IOException from the builder yields null rather than an
        // exception.
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(path).type(FileType.REGULAR)
                    .contentHash(hash).length(length).lastModified(lastModified)
                    .permissionViews(permissionViews).additionalHashes(additionalHashes).build();
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    /**
     * Creates a PathEntry for a symlink path
     * @param path the path
     * @param linkPath
     * @param lastModified
     * @param permissionViews
     * @return a PathEntry
     */
    public static PathEntry createSymlink(String path, String linkPath, Long lastModified,
            Set<?> permissionViews) {
        // A symlink is stored with length 0; its target is kept only as linkPath and is not
        // followed.
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(path).type(FileType.SYMLINK)
                    .length(0).lastModified(lastModified).linkPath(linkPath)
                    .permissionViews(permissionViews).build();
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    /**
     * Same as the prefixed variant with no prefix; the single algorithm given produces the content
     * hash.
     */
    public static PathEntry[] createPathEntriesFromFileSystem(File baseFile,
            String[] includes, String[] excludes, FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions, FileListerBuilder.Symlinks symlinks,
            String hashAlgorithm)
            throws IOException, NoSuchAlgorithmException {
        return createPathEntriesFromFileSystemWithPrefix(baseFile,
          includes, excludes, null, directories, permissions, symlinks, hashAlgorithm);
    }
    
    /**
     * Create PathEntry[] for content that's in the IO system
     * @param baseFile
     * @param includes
     * @param excludes
     * @return an array of PathEntries
     * @throws IOException
     * @throws NoSuchAlgorithmException 
     */
    public static PathEntry[] createPathEntriesFromFileSystemWithPrefix(File baseFile,
            String[] includes, String[] excludes, String pathPrefix,
            FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks, String... hashAlgorithms)
    throws IOException, NoSuchAlgorithmException {
        // Includes and excludes are applied only when non-null, so null leaves the lister's own
        // defaults in force.
        FileListerBuilder builder = new FileListerBuilder(baseFile);
        if (includes != null) {
            builder.include(includes);
        }
        if (excludes != null) {
            builder.exclude(excludes);
        }
        // Normalises the prefix to forward slashes with no leading or trailing slash, for example
        // "\a\b\" becomes "/a/b/", then "/a/b", then "a/b".
        if (!StringUtil.isEmpty(pathPrefix)) {
            pathPrefix = pathPrefix.replace('\\', '/');
            while (pathPrefix.endsWith("/")) {
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
            }
            while (pathPrefix.startsWith("/")) {
                pathPrefix = pathPrefix.substring(1);
            }
        }
        builder.permissions(permissions);
        builder.symlinks(symlinks);
        builder.directories(directories);
        FileLister lister = builder.build();

        // Paths from the lister are relative to baseFile, which is why each one is resolved
        // against baseFile below.
        List<TypedFile> entryList = lister.list();

        // need to create manifest entries for every file, hashing regular files

        List<PathEntry> pathEntryList = new ArrayList<PathEntry>();
        // With a prefix, a directory entry for the prefix itself is added first, with no timestamp
        // or permissions. Only the full prefix gets an entry: for "a/b" there is none for "a".
        if (!StringUtil.isEmpty(pathPrefix)) {
            pathEntryList.add(PathEntry.createDirectory(pathPrefix, null, null));
        }
        for (TypedFile typedFile : entryList) {
            String path = typedFile.path();
            File file = new File(baseFile, path);
            // Length and modification time are read from the file on disk, not from the lister.
            long length = file.length();
            long lastModified = file.lastModified();
            String linkPath = typedFile.linkPath();
            Set<?> permissionViews = typedFile.permissionViews();
    
            if (!StringUtil.isEmpty(pathPrefix)) {
                // The relative path is nested under the prefix, for example "a/b" plus "x.txt"
                // gives "a/b/x.txt".
                path = pathPrefix + '/' + path;
            }
    
            if (FileType.REGULAR.equals(typedFile.type())) {
                // The first hash in the returned list becomes the content hash and the rest go on
                // as additional hashes. With algorithms SHA-256 and MD5 the SHA-256 hash is the
                // content hash and the MD5 hash is additional.
                List<Hash> hashes = Hash.hashesForFile(file, hashAlgorithms);
                Hash hash = hashes.remove(0);
                pathEntryList.add(PathEntry.createFile(path, hash, length, lastModified,
                        permissionViews, hashes));
            }
            else if (FileType.DIRECTORY.equals(typedFile.type())) {
                // Any listed type other than regular file, directory or symlink falls through all
                // three branches and gets no entry.
                pathEntryList.add(PathEntry.createDirectory(path, lastModified,
                        permissionViews));
            }
            else if (FileType.SYMLINK.equals(typedFile.type())) {
                pathEntryList.add(PathEntry.createSymlink(path, linkPath, lastModified,
                        permissionViews));
            }
        }
    
        // Entries keep the lister's order, with the prefix directory, if any, first.
        return pathEntryList.toArray(new PathEntry[pathEntryList.size()]);
    }

    /**
     * Convert a shared class instance to an internal class instance.
     * @param sharedPathEntry the shared instance
     * @return the internal instance
     */
    public static PathEntry fromSharedPathEntry(ClientPathEntry sharedPathEntry) {
        // Copies every field of the client DTO into the builder; an IOException yields null.
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(sharedPathEntry.getPath())
                    .type(sharedPathEntry.getType())
                    .charset(sharedPathEntry.getCharset())
                    .contentHash(sharedPathEntry.getContentHash())
                    .length(sharedPathEntry.getLength())
                    .lastModified(sharedPathEntry.getLastModified())
                    .linkPath(sharedPathEntry.getLinkPath())
                    .permissionViews(sharedPathEntry.getPermissionViews())
                    .additionalHashes(sharedPathEntry.getAdditionalHashes()).build();
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    /**
     * Convert shared class instances to internal class instances.
     * @param sharedPathEntries the shared instances
     * @return the internal instances
     */
    public static PathEntry[] fromSharedPathEntries(ClientPathEntry[] sharedPathEntries) {
        // The result has the same length and order as the input, and a slot is null wherever
        // conversion returned null.
        PathEntry[] pathEntries = new PathEntry[sharedPathEntries.length];
        for (int i = 0; i < sharedPathEntries.length; i++) {
            pathEntries[i] = fromSharedPathEntry(sharedPathEntries[i]);
        }
        return pathEntries;
    }

    /**
     * Creates a PathEntry instance from a JSONObject, and loads it with metadata
     * from file storage.  Only the minimum-viable metadata for a PathEntry object
     * should be present in the JSONObject provided here:  path, contentHash, version,
     * charset, metadataHash, metadataOffset, and metadataLength.
     * @param changeSet
     * @param json
     * @param fileStore
     * @return the PathEntry
     * @throws JSONException
     * @throws IOException
     */
    static PathEntry fromJSON(
            ChangeSet changeSet,
            JSONObject json,
            FileStore fileStore)
    throws JSONException, IOException {
        // REQUIRED PROPERTIES FOR METADATA
        String path = json.getString("path");
        // The content hash is optional because toJSON writes it only when one is set.
        Hash contentHash = null;
        if (json.has("contentHash")) {
            contentHash = Hash.hashForString(json.getString("contentHash"));
        }
        // Version is required: getInt throws JSONException when it is missing.
        int version = json.getInt("version");
        Charset charset = null;
        if (json.has("charset")) {
            // Charset.forName throws an unchecked exception for an unknown or illegal charset
            // name; it is not turned into JSONException.
            charset = Charset.forName(json.getString("charset"));
        }
        
        // All three metadata keys are required here, while toJSON writes them only when a metadata
        // hash exists, so a record written without a MetadataRef cannot be read back by this
        // method.
        Hash metadataHash = Hash.hashForString(json.getString("metadataHash"));
        long metadataOffset = json.getLong("metadataOffset");
        int metadataLength = json.getInt("metadataLength");
        MetadataRef metadataRef = new MetadataRef(metadataHash, metadataOffset, metadataLength);
        
        // Passing the fileStore makes construction call loadMetadata, which fills type, length,
        // timestamp, link target and permissions from storage.
        PathEntry result = new PathEntryBuilder()
                .changeSet(changeSet)
                .path(path)
                .charset(charset)
                .contentHash(contentHash)
                .version(version)
                .metadataRef(metadataRef)
                .fileStore(fileStore)
                .build();
        return result;
    }

    /**
     * Create a duplicate PathEntry instance.
     * @param entry
     * @return the duplicate instance
     */
    static PathEntry createDuplicate(PathEntry entry) {
        // Copies the content fields but passes no change set, version, metadata reference or file
        // store to the builder. Unlike the public factories, an IOException here is rethrown
        // unchecked instead of returning null.
        try {
            return new PathEntryBuilder().type(entry.getType())
                    .contentHash(entry.getContentHash())
                    .length(entry.getLength())
                    .lastModified(entry.getLastModified())
                    .linkPath(entry.getLinkPath())
                    .permissionViews(entry.getPermissionViews())
                    .additionalHashes(entry.getAdditionalHashes())
                    .path(entry.getPath())
                    .charset(entry.getCharset())
                    .build();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a duplicate PathEntry instance, with the ChangeSet, version, and metadataRef
     * set to the provided values.  Used in ChangeSet commit to set this instance to a 
     * specific version.
     * @param entry
     * @param changeSet
     * @param version     
     * @param metadataRef
     * @return the duplicate instance
     */
    static PathEntry createForChangeSetCommit(
            PathEntry entry, ChangeSet changeSet, int version, MetadataRef metadataRef) {
        
        // Works on a copy, so the entry passed in keeps its own change set, version and metadata
        // reference.
        PathEntry newEntry = createDuplicate(entry);
        newEntry.setChangeSet(changeSet);
        newEntry.setVersion(version);
        newEntry.setMetadataRef(metadataRef);
        return newEntry;
    }

    /** the pathEntry's change set */
    private ChangeSet changeSet;

    /** the path of the entry (including the entry name as final segment) */
    private String path;

    /**
     * Optional; null when no charset is known. toJSON stores it by name and fromJSON restores it
     * with Charset.forName.
     */
    private Charset charset;
    
    /** the content hash - the hash of all of the file's contents */
    private Hash contentHash;

    /** the version of this entry, in this change set */
    private int version;

    /**
     * Locates this entry's metadata bytes in the file store by the storage file's hash, a byte
     * offset and a length. While it is null the metadata getters return null, -1 and 0.
     */
    private MetadataRef metadataRef;

    /**
     * Set from the builder or overwritten by loadMetadata; getEntryMetadata needs it non-null.
     */
    private FileType type;

    private long length;

    /**
     * Boxed so the time can be absent; when null the "modified" key is left out of the metadata.
     */
    private Long lastModified;

    /**
     * Written and read only for SYMLINK entries.
     */
    private String linkPath;

    /**
     * Additional (file metadata) hashes 
     */
    private List<Hash> additionalHashes = new ArrayList<Hash>();

    /** a map of the entry's permission views, keyed by the view class */
    private Map<Class<?>, Object> permissionMap;

    /**
     * Create PathEntry during load from file storage
     * 
     * @param changeSet
     * @param path
     * @param contentHash
     * @param version
     * @param metadataRef
     * @param fileStore
     * @throws IOException 
     */
    PathEntry(ChangeSet changeSet, String path, Hash contentHash, int version,
            MetadataRef metadataRef, FileStore fileStore) throws IOException {
        // metadataRef must be assigned before loadMetadata runs, because loadMetadata reads
        // through it. This constructor leaves charset null, since loadMetadata does not read one.
        this.changeSet = changeSet;
        this.path = path;
        this.contentHash = contentHash;
        this.version = version;
        this.metadataRef = metadataRef;
        loadMetadata(fileStore);
    }
    
    /**
     * Create a PathEntry instance
     *
     * @param pathEntryBuilder The builder holding the values for this PathEntry
     */
    public PathEntry(PathEntryBuilder pathEntryBuilder) throws IOException {
        // Copies the builder's values directly; no defensive checks are made on path or type here.
        this.changeSet = pathEntryBuilder.changeSet;
        this.path = pathEntryBuilder.path;
        this.contentHash = pathEntryBuilder.contentHash;
        this.type = pathEntryBuilder.type;
        this.charset = pathEntryBuilder.charset;
        this.length = pathEntryBuilder.length;
        this.lastModified = pathEntryBuilder.lastModified;
        this.linkPath = pathEntryBuilder.linkPath;
        this.metadataRef = pathEntryBuilder.metadataRef;
        this.version = pathEntryBuilder.version;
        this.additionalHashes.addAll(pathEntryBuilder.additionalHashes);

        // Each permission view is keyed by its exact runtime class, so at most one view per class
        // is kept. A set holding two UnixPermissions objects throws IllegalArgumentException.
        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        if (pathEntryBuilder.permissionViews != null) {
            for (Object permissionView : pathEntryBuilder.permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                if (map.containsKey(permissionViewClass)) {
                    throw new IllegalArgumentException("Found multiple "
                            + "instances of the same permission view, "
                            + permissionViewClass + ", for a manifest ");
                }
                else {
                    map.put(permissionViewClass, permissionView);
                }
            }
        }
        // Wrapped as unmodifiable so the map cannot be changed through this field after
        // construction.
        this.permissionMap = Collections.unmodifiableMap(map);
        
        //if this object was read from file storage then load its metadata
        if (pathEntryBuilder.fileStore != null) {
            // loadMetadata then replaces type, length, lastModified, linkPath and the permission
            // map with the stored values, overriding anything the builder supplied for them.
            loadMetadata(pathEntryBuilder.fileStore);
        }
    }

    /**
     * Return the path entry's change set
     * @return the path entry's change set
     */
    public ChangeSet getChangeSet() {
        return changeSet;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        String path = getPath();
        // Takes the text after the last '/', or the whole path when there is no '/'. For example
        // "a/b/c.txt" gives "c.txt", and a path ending in '/' gives an empty name; backslashes are
        // not treated as separators.
        return path.substring(path.lastIndexOf("/") + 1);
    }
    
    /**
     * Get the content hash
     * @return the hash of a ManifestEntry
     */
    public Hash getContentHash() {
        return contentHash;
    }
    
    /**
     * Get the additional (file metadata) hashes
     * 
     * @return A List<Hash>
     */
    public List<Hash> getAdditionalHashes() {
        // Returns a copy, so callers cannot change this entry's list.
        return new ArrayList<Hash>(additionalHashes);
    }
    
    /**
     * Return a List<Hash> consisting of the primary content Hash and all additional hashes.
     * May be an empty List, but will not be null;
     * @return A List<Hash> 
     */
    public List<Hash> getAllHashes() {
        // The content hash, when present, comes first, followed by the additional hashes in order.
        List<Hash> hashes = new ArrayList<Hash>();
        if (contentHash != null) {
            hashes.add(contentHash);
        }
        hashes.addAll(additionalHashes);
        return hashes;
    }

    /**
     * Return the version number for this PathEntry in this ChangeSet.
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return the metadata hash (hash of manifest metadata file) for this PathEntry, 
     *         or null if not applicable.
     */
    public Hash getMetadataHash() {
        // These three getters fall back to null, -1 and 0 when no metadata reference is set.
        return metadataRef != null ? metadataRef.getMetadataHash() : null;
    }

    /**
     * @return the metadata offset (location of metadata in manifest metadata file) 
     *         for this PathEntry, or -1 if not applicable.
     */
    public long getMetadataOffset() {
        return metadataRef != null ? metadataRef.getMetadataOffset() : -1;
    }

    /**
     * @return the metadata length (length of metadata in manifest metadata file) 
     *         for this PathEntry, or 0 if not applicable.
     */
    public int getMetadataLength() {
        return metadataRef != null ? metadataRef.getMetadataLength() : 0;
    }

    /**
     * @return the type
     */
    public FileType getType() {
        return type;
    }

    /**
     * @return the Charset, or null if not defined
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * @return the length
     */
    public long getLength() {
        return length;
    }

    /**
     * @return the lastModified
     */
    public Long getLastModified() {
        return lastModified;
    }

    /**
     * @return the linkPath
     */
    public String getLinkPath() {
        return linkPath;
    }

    /**
     * @param viewClass the view type
     * @return the view
     */
    @SuppressWarnings("unchecked")
    public <T> T getPermissionView(Class<T> viewClass) {
        // The lookup uses the exact class key, so asking by a superclass or interface returns null
        // even when a matching view is stored.
        return (T) permissionMap.get(viewClass);
    }

    /**
     * Return all PathEntry permission views
     */
    public Set<?> getPermissionViews() {
        // Returns a new unmodifiable set on every call; order is not defined.
        return Collections.unmodifiableSet(new HashSet<Object>(permissionMap
                .values()));
    }

    /**
     * This method creates a byte[] of the PathEntry's metadata as JSON.
     * May include all permission views in the metadata, if defined.
     * 
     * @return a byte[] of the metadata, never null (throws IOException if an error occurs)
     */
    public byte[] getEntryMetadata() throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Writes the keys loadMetadata reads: type, length, modified, linkPath,
            // unixPermissions and additionalHashes. The type must be non-null or name() throws
            // NullPointerException.
            json.put("type", getType().name());
            json.put("length", getLength());
            if (getLastModified() != null) {
                json.put("modified", getLastModified());
            }
            
            if (FileType.SYMLINK.equals(getType())) {
                // linkPath is written only for symlinks, matching loadMetadata, which reads it
                // only for SYMLINK.
                json.put("linkPath", getLinkPath());
            }
            
            //Always add all additional permission views to the metadata
            for (Object permissionView : getPermissionViews()) {
                if (permissionView instanceof UnixPermissions) {
                    UnixPermissions unixPermissions = (UnixPermissions) permissionView;
                    // Stored as mode:user:group; a mode of 755 with user root and group staff
                    // gives "755:root:staff".
                    json.put("unixPermissions", getStringPermissions(unixPermissions));
                } else {
                    // Any other view class is only logged and left out, so it does not survive a
                    // store-and-load round trip.
                    log.error("Unrecognized manifest entry permission on entry "
                            + getPath() + ", permission class "
                            + permissionView.getClass());
                }
            }
            
            //Always add all additional checksums metadata to the metadata
            List<Hash> additionalHashes = getAdditionalHashes();
            // The array is written only when it is non-empty; loadMetadata treats a missing key as
            // having no additional hashes.
            if (additionalHashes != null && !additionalHashes.isEmpty()) {
                JSONArray jsonHashes = new JSONArray();
                for (Hash hash : additionalHashes) {
                    jsonHashes.put(hash.toString());
                }
                json.put("additionalHashes", jsonHashes);
            }
            
        } catch (JSONException e) {
            throw new IOException("Unable to convert entry metadata to JSON "
                    + "format for storage: " + e.getMessage());
        }
        // Encoded as UTF-8, the same charset loadMetadata decodes with.
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * toClientObject() creates and returns an instance of the corresponding ClientPathEntry
     * for this PathEntry (a DTO (Data Transfer Object) representation of this 
     * PathEntry)
     */
    @Override
    public ClientPathEntry toClientObject() {
        // Built from the getters, so the DTO receives copies of the permission views and
        // additional hashes.
        return new InternalPathEntryData(
                getPath(), getType(), getCharset(), getContentHash(), getLength(),
                getLastModified(), getLinkPath(), getPermissionViews(), 
                getAdditionalHashes(), getVersion());
    }

    //Methods for constructing and loading JSON metadata or file storage
    
    /**
     * Return a JSON representation of the minimal required metadata of a PathEntry
     * instance: path, contentHash, charset, version, the metadata reference, and
     * additional checksums.
     * @return the JSON representation
     * @throws JSONException
     */
    JSONObject toJSON() throws JSONException {
        // Produces the compact record that fromJSON reads; the rest of the metadata lives in the
        // file store at metadataRef.
        JSONObject json = new JSONObject();
        json.put("path", getPath());
        if (getContentHash() != null) {
            json.put("contentHash", getContentHash().toString());
        }
        if (charset != null) {
            json.put("charset", charset.name());
        }
        json.put("version", getVersion());
        // The metadata keys are written only when a metadata hash exists, yet fromJSON requires
        // all three.
        if (getMetadataHash() != null) {
            json.put("metadataHash", getMetadataHash().toString());
            json.put("metadataOffset", getMetadataOffset());
            json.put("metadataLength", getMetadataLength());
        }
        
        //Always add all additional checksums metadata to the metadata
        List<Hash> additionalHashes = getAdditionalHashes();
        // fromJSON does not read this array; on load, additional hashes are restored from the
        // stored metadata in loadMetadata instead.
        if (additionalHashes != null && !additionalHashes.isEmpty()) {
            JSONArray jsonHashes = new JSONArray();
            for (Hash hash : additionalHashes) {
                jsonHashes.put(hash.toString());
            }
            json.put("additionalHashes", jsonHashes);
        }
        
        return json;
    }
    
    /**
     * Set the ChangeSet of a PathEntry instance.
     * @param changeSet
     */
    private void setChangeSet(ChangeSet changeSet) {
        // These private setters are used only by createForChangeSetCommit, on a fresh duplicate.
        this.changeSet = changeSet;
    }

    /**
     * Set the version of a PathEntry instance.
     * @param version
     */
    private void setVersion(int version) {
        this.version = version;
    }

    /**
     * Set the metadataRef of a PathEntry instance.
     * @param metadataRef
     */
    private void setMetadataRef(MetadataRef metadataRef) {
        this.metadataRef = metadataRef;
    }

    /**
     * Return the given UnixPermissions as a String of the form:
     * (octalMode):(user):(group)
     * @return the permissions string
     */
    private String getStringPermissions(UnixPermissions permissions) {
        // The result is split on ':' when read back, so a user or group containing ':' would not
        // match unixPermsPattern and would be dropped on load.
        return permissions.getOctalMode() + ":"
             + permissions.getUser() + ":"
             + permissions.getGroup();
    }
    
    private void loadMetadata(FileStore fileStore) throws IOException {
        // Requires metadataRef to be non-null. It reads metadataLength bytes at metadataOffset
        // from the stored file named by metadataHash, so one metadata file can hold many entries.
        byte[] metadataBytes = fileStore.getFileBytes(metadataRef.getMetadataHash(), 
                metadataRef.getMetadataOffset(), metadataRef.getMetadataLength());
        
        try {
            JSONObject json = new JSONObject(new String(metadataBytes, StandardCharsets.UTF_8));
    
            // FileType.valueOf throws an unchecked IllegalArgumentException for an unknown name;
            // it is not converted to IOException.
            this.type = FileType.valueOf(json.getString("type"));
            this.length = json.getLong("length");
            // Reset before reading so that an absent key leaves null, not an earlier value.
            this.lastModified = null;
            if (json.has("modified")) {
                this.lastModified = json.getLong("modified");
            }
            this.linkPath = null;
            if (FileType.SYMLINK.equals(type)) {
                // A symlink without "linkPath" makes getString throw, which surfaces as
                // IOException.
                this.linkPath = json.getString("linkPath");
            }
            Set<UnixPermissions> permissionViews = null;
            if (json.has("unixPermissions")) {
                permissionViews = new HashSet<UnixPermissions>();
                Matcher matcher = unixPermsPattern.matcher(
                        json.getString("unixPermissions"));
                // A value that does not split into exactly three colon-separated parts is silently
                // ignored. "755:root:staff" gives mode "755", user "root" and group "staff", while
                // "755:root" gives no permission view at all.
                if (matcher.matches()) {
                    String mode = matcher.group(1), user = matcher.group(2),
                            group = matcher.group(3);
                    permissionViews.add(
                            UnixPermissions.createFromOctal(mode, user, group));
                }
            }
            //interpret the permissions as permission views and put them in the 
            //permissionsMap
            Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
            // This set holds at most one UnixPermissions, so the duplicate-class check mirrors the
            // constructor and cannot trigger here.
            if (permissionViews != null) {
                for (Object permissionView : permissionViews) {
                    Class<?> permissionViewClass = permissionView.getClass();
                    if (map.containsKey(permissionViewClass)) {
                        throw new IllegalArgumentException("Found multiple "
                                + "instances of the same permission view, "
                                + permissionViewClass + ", for a manifest ");
                    }
                    else {
                        map.put(permissionViewClass, permissionView);
                    }
                }
            }
            this.permissionMap = Collections.unmodifiableMap(map);
            
            //interpret additionalHashes and put them in the additionalHashes List
            if (json.has("additionalHashes")) {
                JSONArray jsonHashes = json.getJSONArray("additionalHashes");
                for (int i = 0; i < jsonHashes.length(); i++) {
                    // Hashes are appended to the current list rather than replacing it.
                    additionalHashes.add(Hash.hashForString(jsonHashes.getString(i)));
                }
            }
        }
        catch (JSONException e) {
            // Only the message is carried over into the IOException; the original exception is not
            // attached as the cause.
            throw new IOException("Unable to convert entry metadata from JSON: "
                    + e.getMessage());
        }
        catch (ModeParseException e) {
            throw new IOException("Unable to read entry permissions from "
                    + "storage: " + e.getMessage());
        }
    }

}
