/*
 * Commit record holding an id, timestamp, user, comment, and lists of modified and deleted paths.
 * The lists are filled through package-private adders and exposed read-only. Ordering, equality
 * and the string form all depend only on the id.
 */
package com.torrotix.ds.upgrade.upgrade48;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Commit state used by the 48 upgrade task.
 */
public class Commit48 implements Comparable<Commit48> {

    private Long id;
    private Long time;
    private String user;
    private String comment;

    private final List<String> pathsModified = new ArrayList<>();
    private final List<String> pathsDeleted = new ArrayList<>();

    Commit48(Long id, String user, String comment, Long time) {
        this.id = id;
        this.user = user;
        this.comment = comment;
        this.time = time;
    }

    /**
     * @param id the identifier
     * @param user the user
     * @param comment the comment
     */
    Commit48(Long id, String user, String comment) {
        this.id = id;
        // Without an explicit time, the commit is stamped with the current time in milliseconds.
        this.time = System.currentTimeMillis();
        this.user = user;
        this.comment = comment;
    }

    void addPathModified(String path) {
        pathsModified.add(path);
    }

    void addPathDeleted(String path) {
        pathsDeleted.add(path);
    }

    /**
     * Unboxes the Long id, so a commit built with a null id throws NullPointerException here and
     * in compareTo, equals and hashCode.
     */
    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }

    public List<String> getPathModifiedList() {
        // Returns a read-only view, so callers see paths added later but cannot add or remove any
        // themselves.
        return Collections.unmodifiableList(pathsModified);
    }

    public List<String> getPathDeletedList() {
        return Collections.unmodifiableList(pathsDeleted);
    }

    @Override
    public int compareTo(Commit48 other) {
        // Sorts commits by ascending id; for example, id 5 comes before id 12.
        return Long.compare(id, other.getId());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Commit48) {
            Commit48 other = (Commit48) obj;
            // User, time, comment and paths are ignored, so two commits with the same id are equal
            // even if their contents differ.
            result = other.getId() == getId();
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // The class hash is mixed with the id hash, so for Commit48 instances equal ids always
        // produce equal hash codes.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + id.hashCode();

        return hash;
    }

    @Override
    public String toString() {
        // Produces text such as "Commit48#42", using the runtime class's simple name.
        return getClass().getSimpleName() + "#" + getId();
    }

}
