/*
 * An in-memory resource tree node built from imported JSON, holding a name, path, description,
 * role, parent link, child list and two property sheets (general and role properties), none of it
 * persisted. TransientResourceFactory creates these nodes and fills in role properties;
 * createDefaultChildren then adds any missing default child folders named by the role, each made
 * through the factory with this node as parent.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class TransientResource implements ResourceBase<TransientResource> {
    
    private UUID id;
    private String name;
    private String path;
    private String description;
    private ResourceRole role;
    private TransientResource parent;
    private List<TransientResource> children;
    private PropSheet propSheet;
    private PropSheet rolePropSheet;
    
    public TransientResource(String name, String path) {
        // A fresh id from IDGenerator on every construction, so two nodes built from the same data
        // have different ids.
        this.id = IDGenerator.createID();
        this.children = new ArrayList<TransientResource>();
        // The name goes through Validate.checkStringForControlCharacters; the path gets no such
        // check.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.path = path;
        this.propSheet = PropSheet.create();
        this.rolePropSheet = PropSheet.create();
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public ResourceRole getRole() {
        return role;
    }

    public void setRole(ResourceRole role) {
        this.role = role;
    }

    @Override
    public TransientResource getParent() {
        return parent;
    }

    public void setParent(TransientResource parent) {
        this.parent = parent;
    }

    @Override
    public PropSheet getPropertiesForRole() {
        return rolePropSheet;
    }

    @Override
    public PropSheet getPropSheet() {
        return propSheet;
    }

    public void addRoleProperty(String name, String value) {
        // Writes to the role sheet that getPropertiesForRole returns; addProperty writes the
        // general sheet instead.
        rolePropSheet.setPropValue(name, value);
    }

    public void addProperty(String name, String value) {
        propSheet.setPropValue(name, value);
    }

    public String getRelativePath() {
        // Drops the first path segment: the first "/" is removed and everything from the next "/"
        // on is kept. E.g. /root/a/b becomes root/a/b and then /a/b, while /root becomes root and
        // then the empty string.
        String relativePath = getPath().replaceFirst("/", "");
        if (relativePath.indexOf('/') > -1) {
            relativePath = relativePath.substring(relativePath.indexOf('/'));
        }
        else {
            relativePath = "";
        }
        return relativePath;
    }

    @Override
    public Collection<TransientResource> createDefaultChildren() {
        Set<TransientResource> created = new HashSet<TransientResource>();

        // With no role there are no default folder names, and the system-wide setting can turn
        // default creation off; both cases return an empty set.
        if (this.role == null) {
            return created;
        }

        if (!SystemConfiguration.getInstance().isCreateDefaultChildren()) {
            return created;
        }

        Set<String> defaultChildren = this.role.getDefaultChildFolders();
        Set<String> childrenToCreate = new HashSet<String>();

        // avoid team permissions issues
        SecurityUser curUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // Only the name comparison runs as the system user; the caller is restored before the
            // new children are made.
            List<TransientResource> children = getChildren();
            for (String childName : defaultChildren) {
                boolean found = false;
                for (TransientResource child : children) {
                    if (child.getName().equals(childName)) {
                        found = true;
                        break;
                    }
                }
                // A name is skipped when any existing child already has it, so repeated calls
                // create nothing new. E.g. defaults {x, y} with an existing child y create only x.
                if (found == false) {
                    childrenToCreate.add(childName);
                }
            }
        }
        finally {
            UserLookup.setUser(curUser);
        }

        for (String childName : childrenToCreate) {
            // The factory sets the parent link but does not add the child to the list, so it is
            // appended here. The returned set holds only the new children, and since they have no
            // role they get no defaults of their own.
            TransientResource childResource = getTransientResourceFactory().createTransientResource(childName, this);
            children.add(childResource);
            created.add(childResource);
        }

        return created;
    }

    @Override
    public List<TransientResource> getChildren() {
        // Returns the live list, so callers see and can change this node's children.
        return children;
    }

    private TransientResourceFactory getTransientResourceFactory() {
        return FactoryLookup.getTransientResourceFactory();
    }
    

}
