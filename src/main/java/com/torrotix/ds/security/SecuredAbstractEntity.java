/*
 * Base class for Hibernate entities with a UUID id that are guarded by a security resource. The
 * resource id is stored in column sec_resource_id, set once in the constructor and never updated,
 * and every permission query and assertion is delegated to a lazily created SecuredHelper that
 * resolves the resource and current user at call time. The isNew flag is true only for objects
 * built with a resource, letting assertFieldEdit skip the Edit Basic Settings check while an
 * entity is being created; setNew lets subclasses change it.
 */
package com.torrotix.ds.security;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

@MappedSuperclass
public abstract class SecuredAbstractEntity extends AbstractEntity<UUID> implements UDSecured {
    
    private static final long serialVersionUID = 1L;
    
    @Basic
    @NotNull
    @Column(name="sec_resource_id", updatable=false)
    private String resourceId;
    
    /**
     * Transient so it is not persisted; getHelper creates it on first use after a load.
     */
    private transient SecuredHelper helper;
    
    /**
     * Transient, so it is false on objects loaded through the no-argument constructor, and only
     * freshly constructed entities skip edit checks.
     */
    protected transient boolean isNew;
    
    protected SecuredAbstractEntity() {
        // for hibernate
    }

    public SecuredAbstractEntity(SecurityResource resource) {
        // A null resource would leave resourceId null, breaking the NotNull column constraint and
        // every later permission lookup, so it is rejected up front.
        if (resource == null) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " requires a Resource for security.");
        }
        this.resourceId = resource.getId();
        this.isNew = true;
    }

    @Override
    public String getSecurityResourceId() {
        return resourceId;
    }

    @Override
    public SecurityResource getSecurityResource() {
        return getHelper().getResource();
    }

    @Override
    public String getResourceTypeId() {
        return getHelper().getResourceTypeId();
    }

    @Override
    public SecurityResourceType getResourceType() {
        return getHelper().getResourceType();
    }

    @Override
    public List<Action> getUserActions() {
        return getHelper().getUserActions();
    }
    
    @Override
    public boolean hasRead() {
        return getHelper().hasRead();
    }
    
    @Override
    public boolean hasAction(String actionName) {
        return getHelper().hasAction(actionName);
    }
    
    @Override
    public boolean hasAction(Action action) {
        return getHelper().hasAction(action);
    }
    
    @Override
    public void assertRead() throws SecurityException {
        getHelper().assertRead();
    }

    @Override
    public void assertAction(String actionName) throws SecurityException {
        getHelper().assertAction(actionName);
    }

    @Override
    public boolean assertFieldChange(Object currentObject,
            Object newObject, String actionName) throws SecurityException {
        return getHelper().assertFieldChange(currentObject, newObject, actionName);
    }

    @Override
    public void setSecurityResourceId(String resourceId) {
        // The resource id is fixed at construction and its column is not updatable, so
        // reassignment is refused.
        throw new UnsupportedOperationException("Unsupported method.");
    }
    
    protected SecuredHelper getHelper() {
        // Lazily creates the helper, so entities loaded by Hibernate, whose transient field starts
        // null, still get one on first permission call.
        SecuredHelper h = helper;
        if (h == null) {
            helper = h = new SecuredHelper(this);
        }
        return h;
    }

    public boolean assertFieldEdit(Object currentObject, Object newObject) {
        // Example: changing a value from a to b on a loaded entity asserts Edit Basic Settings and
        // returns true; setting it to a again returns false with no check, so callers assign only
        // on true.
        if (!Objects.equals(currentObject, newObject)) {
            if (!isNew()) {
                getHelper().assertAction("Edit Basic Settings");
            }
            return true;
        }
        return false;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public String getPersistentIdentifierString() {
        // Identifies the entity by its UUID string, the same value SecuredHelper records as the id
        // in audit entries.
        return getId().toString();
    }

    protected void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
