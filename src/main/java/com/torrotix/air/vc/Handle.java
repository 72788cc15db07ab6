/*
 * Parses and prints a reference to a versioned path, either as path.version or as path#commit,
 * keeping at most one of version and commit set. The string constructor is the single parser. The
 * typed constructors format their arguments into that syntax and parse them again. Commit number
 * zero is turned into version -1, which isForLatestVersion reports. equals and hashCode cover
 * path, version and commit together, so equal handles can serve as the same map key.
 */
package com.torrotix.air.vc;

import java.io.Serializable;
import java.util.Objects;

/**
 * Class representing a version controlled resource and a version or commit.
 */
public class Handle
implements Serializable {
    /**
     * For Java serialization compatibility - changes to the class definition
     * must increment this number.
     */
    private static final long serialVersionUID = -6800337243625427612L;

    /** The path of the resource. */
    private final String path;

    /** The version of the resource.  Only one of version or commit can be non-null. */
    private final Integer version;

    /** The commit of the resource. Only one of version or commit can be non-null. */
    private final Long commit;

    /**
     * CTOR
     * @param  s  the string representation of the handle
     */
    public Handle(String s) {
        // Ampersands are read as slashes, so "a&b.3" parses to path "a/b" and version 3; toString
        // always prints slashes.
        s = s.replace("&", "/");

        // Whichever separator appears last decides the form, and earlier dots or hashes stay in
        // the path. Example: in "/dir/file.txt#12" the last hash comes after the last dot, giving
        // path "/dir/file.txt" and commit 12.
        int lastPeriod = s.lastIndexOf(".");
        int lastHash = s.lastIndexOf("#");
        if (lastPeriod > -1 && lastPeriod > lastHash) {
            this.path = s.substring(0, lastPeriod);
            String versionString = s.substring(lastPeriod + 1);
            // Throws NumberFormatException when the text after the dot is not an integer;
            // "/dir/file.txt" on its own tries to parse "txt" as the version.
            this.version = Integer.valueOf(versionString);
            this.commit = null;
        }
        else if (lastHash > -1 && lastHash > lastPeriod) {
            this.path = s.substring(0, lastHash);
            String commitString = s.substring(lastHash + 1);
            Long incomingCommit = Long.valueOf(commitString);

            // commit zero refers to the latest version
            if (incomingCommit.longValue() == 0) {
                this.version = -1;
                this.commit = null;
            }
            else {
                this.commit = incomingCommit;
                this.version = null;
            }
        }
        else {
            // Reached when neither separator occurs, since lastPeriod and lastHash are then both
            // -1.
            throw new IllegalArgumentException("Unexpected handle format: " + s);
        }
    }

    /**
     * Constructs a handle for a persistent.
     * @param  persistent  the persistent to construct a handle to
     */
    public Handle(Persistent persistent) {
        // Always produces a version handle built from the persistent's current path and relative
        // version, never a commit handle.
        PersistenceData data = persistent.getPersistenceData();
        this.path = data.getPath();
        this.version = Integer.valueOf(data.getRelativeVersion());
        this.commit = null;
    }

    /**
     * CTOR
     * @param  path     the path
     * @param  version  the version
     */
    public Handle(String path, Integer version) {
        // Delegates to the string parser, so a version of -1 yields a latest-version handle and
        // any & in the path becomes /.
        this(path + "." + version);

        if (version == null) {
            throw new IllegalArgumentException("Version cannot be null.");
        }
    }

    /**
     * CTOR
     * @param  path    the path
     * @param  commit  the commit
     */
    public Handle(String path, Long commit) {
        // A commit of 0 produces version -1 with a null commit, so getCommit returns null for such
        // a handle.
        this(path + "#" + commit);

        if (commit == null) {
            throw new IllegalArgumentException("Commit cannot be null.");
        }
    }

    /**
     * @return  the path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return  the version
     */
    public Integer getVersion() {
        return this.version;
    }

    /**
     * @return the commit
     */
    public Long getCommit() {
        return this.commit;
    }

    /**
     * Overridden to return the path followed by "." and the version, or "#" and the commit (if non-null).
     * @see java.lang.Object  */
    @Override
    public String toString() {
        // A latest-version handle prints as "path.-1", which the string constructor parses back
        // into an equal handle.
        String result = this.path;

        if (this.version != null) {
            result += "." + this.version;
        }
        else if (this.commit != null) {
            result += "#" + this.commit;
        }

        return result;
    }

    /**
     * @see java.lang.Object
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other instanceof Handle) {
            Handle rhs = (Handle) other;
            result =
                this.path.equals(rhs.getPath())
                && Objects.equals(this.version, rhs.getVersion())
                && Objects.equals(this.commit, rhs.getCommit());
        }

        return result;
    }

    /**
     * @see java.lang.Object
     */
    @Override
    public int hashCode() {
        int hash = 13;
        // Hashes the same three fields that equals compares, keeping the two methods consistent.
        hash = hash * 31 + Objects.hashCode(this.version);
        hash = hash * 31 + Objects.hashCode(this.commit);
        hash = hash * 31 + this.path.hashCode();

        return hash;
    }

    /**
     * @return  true if this handle was constructed to point to the latest version
     */
    boolean isForLatestVersion() {
        // True only for version -1, which comes from parsing commit 0 or from an explicit version
        // of -1.
        return this.version != null && this.version.intValue() == -1;
    }
}
