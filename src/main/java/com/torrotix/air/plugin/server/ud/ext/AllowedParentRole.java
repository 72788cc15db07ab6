package com.torrotix.air.plugin.server.ud.ext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A resource role under which resources of a plugin's role may be created, optionally only below
 * parent folders of given names and only with given names.
 */
public class AllowedParentRole {
    private final String name;
    private final Set<String> parentFolders = new LinkedHashSet<String>();
    private final Set<String> allowedNames = new LinkedHashSet<String>();

    public AllowedParentRole(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty when any parent folder will do.
     */
    public Set<String> getParentFolders() {
        return Collections.unmodifiableSet(parentFolders);
    }

    public void addParentFolder(String folder) {
        parentFolders.add(folder);
    }

    /**
     * Empty when any name will do.
     */
    public Set<String> getAllowedNames() {
        return Collections.unmodifiableSet(allowedNames);
    }

    public void addAllowedName(String allowedName) {
        allowedNames.add(allowedName);
    }

    @Override
    public String toString() {
        return "AllowedParentRole(" + name + ", folders=" + parentFolders + ", names=" + allowedNames + ")";
    }
}
