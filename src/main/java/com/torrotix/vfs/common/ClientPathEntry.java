/*
 * The client-side (transfer) form of one path of a file tree: a regular file, a directory or a
 * symlink, with its content hash, length, modification time, link target, charset, permission
 * views and extra hashes. Entries come from ClientPathEntryBuilder (one by one, or by listing a
 * directory tree), from the static factories, from a server PathEntry, or from the JSON record that
 * toJSON writes and fromJSON reads:
 *   path (string, required), type (REGULAR | DIRECTORY | SYMLINK; when absent: SYMLINK if linkPath
 *   is given, REGULAR if contentHash is given, else DIRECTORY), contentHash ("ALGORITHM{value}"),
 *   length (number), lastModified (milliseconds), linkPath, charset (name), version (number),
 *   unixPermissions ("octalMode:user:group"), additionalHashes (array of "ALGORITHM{value}").
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.ModeParseException;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClientPathEntry {

    private static final Pattern UNIX_PERMISSIONS = Pattern.compile("([^:]*):([^:]*):([^:]*)");

    /**
     * @return an entry for a regular file
     */
    public static ClientPathEntry createFile(String path, Charset charset, Hash contentHash, long length,
            Long lastModified, Set<?> permissionViews, List<Hash> additionalHashes) {
        return new ClientPathEntryBuilder().path(path).type(FileType.REGULAR).charset(charset)
                .hash(contentHash).length(length).lastModified(lastModified)
                .permissionsViews(permissionViews).additionalHashes(additionalHashes).build();
    }

    /**
     * @return an entry for a directory, of length 0 and with no hash
     */
    public static ClientPathEntry createDirectory(String path, Long lastModified, Set<?> permissionViews) {
        return new ClientPathEntryBuilder().path(path).type(FileType.DIRECTORY).length(0)
                .lastModified(lastModified).permissionsViews(permissionViews).build();
    }

    /**
     * @return an entry for a symlink to linkPath, of length 0
     */
    public static ClientPathEntry createSymlink(String path, String linkPath, Long lastModified,
            Set<?> permissionViews) {
        return new ClientPathEntryBuilder().path(path).type(FileType.SYMLINK).length(0)
                .linkPath(linkPath).lastModified(lastModified).permissionsViews(permissionViews).build();
    }

    /**
     * Reads the JSON record described at the top of this file.
     *
     * @throws JSONException when a value has the wrong form or path is missing
     */
    public static ClientPathEntry fromJSON(JSONObject json) throws JSONException {
        ClientPathEntryBuilder builder = new ClientPathEntryBuilder();
        builder.path(json.getString("path"));

        Hash contentHash = null;
        if (json.has("contentHash") && !json.isNull("contentHash")) {
            contentHash = parseHash(json.getString("contentHash"));
        }
        String linkPath = null;
        if (json.has("linkPath") && !json.isNull("linkPath")) {
            linkPath = json.getString("linkPath");
        }

        FileType type;
        if (json.has("type") && !json.isNull("type")) {
            try {
                type = FileType.valueOf(json.getString("type").toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException e) {
                throw new JSONException("Unknown path entry type: " + json.getString("type"));
            }
        }
        else if (linkPath != null) {
            type = FileType.SYMLINK;
        }
        else if (contentHash != null) {
            type = FileType.REGULAR;
        }
        else {
            type = FileType.DIRECTORY;
        }
        builder.type(type).hash(contentHash).linkPath(linkPath);

        builder.length(json.optLong("length", 0L));
        if (json.has("lastModified") && !json.isNull("lastModified")) {
            builder.lastModified(json.getLong("lastModified"));
        }
        if (json.has("charset") && !json.isNull("charset")) {
            try {
                builder.charset(Charset.forName(json.getString("charset")));
            }
            catch (IllegalArgumentException e) {
                throw new JSONException("Unknown charset: " + json.getString("charset"));
            }
        }
        builder.version(json.optInt("version", 0));

        if (json.has("unixPermissions") && !json.isNull("unixPermissions")) {
            String value = json.getString("unixPermissions");
            Matcher m = UNIX_PERMISSIONS.matcher(value);
            if (!m.matches()) {
                throw new JSONException("Invalid unixPermissions (mode:user:group): " + value);
            }
            try {
                Set<UnixPermissions> views = new HashSet<UnixPermissions>();
                views.add(UnixPermissions.createFromOctal(m.group(1), m.group(2), m.group(3)));
                builder.permissionsViews(views);
            }
            catch (ModeParseException e) {
                throw new JSONException("Invalid unixPermissions mode: " + value);
            }
        }

        if (json.has("additionalHashes") && !json.isNull("additionalHashes")) {
            JSONArray array = json.getJSONArray("additionalHashes");
            List<Hash> hashes = new ArrayList<Hash>();
            for (int i = 0; i < array.length(); i++) {
                hashes.add(parseHash(array.getString(i)));
            }
            builder.additionalHashes(hashes);
        }
        return builder.build();
    }

    private static Hash parseHash(String value) throws JSONException {
        try {
            return Hash.hashForString(value);
        }
        catch (RuntimeException e) {
            throw new JSONException("Invalid hash: " + value);
        }
    }

    private final String path;
    private final FileType type;
    private Charset charset;
    private final Hash contentHash;
    private final long length;
    private final Long lastModified;
    private final String linkPath;
    private final Set<?> permissionViews;
    private final List<Hash> additionalHashes;
    private final int version;

    /**
     * Takes the builder's values; an entry built without a type is a directory.
     */
    public ClientPathEntry(ClientPathEntryBuilder builder) {
        if (builder.path == null) {
            throw new IllegalArgumentException("path is required");
        }
        this.path = builder.path;
        this.type = (builder.type != null) ? builder.type : FileType.DIRECTORY;
        this.charset = builder.charset;
        this.contentHash = builder.contentHash;
        this.length = builder.length;
        this.lastModified = builder.lastModified;
        this.linkPath = builder.linkPath;
        this.permissionViews = (builder.permissionViews == null)
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<Object>(builder.permissionViews));
        this.additionalHashes = Collections.unmodifiableList(new ArrayList<Hash>(builder.additionalHashes));
        this.version = builder.version;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the last path segment ("c.txt" for "a/b/c.txt")
     */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public FileType getType() {
        return type;
    }

    /**
     * @return the charset of a text file, or null when unknown
     */
    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * @return the content hash, or null (directories, symlinks)
     */
    public Hash getContentHash() {
        return contentHash;
    }

    public long getLength() {
        return length;
    }

    /**
     * @return the modification time in milliseconds, or null when not recorded
     */
    public Long getLastModified() {
        return lastModified;
    }

    public String getLinkPath() {
        return linkPath;
    }

    /**
     * @return the permission views (such as UnixPermissions); never null
     */
    public Set<?> getPermissionViews() {
        return permissionViews;
    }

    /**
     * @return the additional hashes; never null
     */
    public List<Hash> getAdditionalHashes() {
        return additionalHashes;
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return the JSON record that fromJSON reads
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("type", type.name());
        if (contentHash != null) {
            json.put("contentHash", contentHash.toString());
        }
        json.put("length", length);
        if (lastModified != null) {
            json.put("lastModified", lastModified.longValue());
        }
        if (linkPath != null) {
            json.put("linkPath", linkPath);
        }
        if (charset != null) {
            json.put("charset", charset.name());
        }
        json.put("version", version);
        for (Object view : permissionViews) {
            if (view instanceof UnixPermissions) {
                UnixPermissions p = (UnixPermissions) view;
                json.put("unixPermissions", p.getOctalMode() + ":" + p.getUser() + ":" + p.getGroup());
            }
        }
        if (!additionalHashes.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Hash hash : additionalHashes) {
                array.put(hash.toString());
            }
            json.put("additionalHashes", array);
        }
        return json;
    }

    @Override
    public String toString() {
        return "ClientPathEntry[" + type + " " + path + (contentHash != null ? " " + contentHash : "") + "]";
    }
}
