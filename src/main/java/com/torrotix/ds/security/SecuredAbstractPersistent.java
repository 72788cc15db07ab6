/*
 * Base for non-Hibernate persistent objects guarded by a security resource. The resource id is
 * fixed at construction, and each permission check or assertion is passed to a SecuredHelper that
 * is created eagerly and recreated in readObject, since deserialization leaves transient fields
 * null. isNew is final: the no-argument constructor sets it false, the resource constructors set
 * it true or to a given value, and assertFieldEdit skips the Edit Basic Settings check only when
 * it is true. Unlike the entity base, it also exposes execute checks directly.
 */
package com.torrotix.ds.security;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.Check;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;

public abstract class SecuredAbstractPersistent implements UDSecured, Persistent {

    private static final long serialVersionUID = -5519931006036147830L;

    private String resourceId;

    /**
     * Initialized with the object; readObject rebuilds it, because deserialization does not run
     * this initializer and would leave it null.
     */
    private transient SecuredHelper helper = new SecuredHelper(this);
    
    /**
     * Transient, so after deserialization it reads false whatever value it had before serializing.
     */
    public final transient boolean isNew;

    protected SecuredAbstractPersistent() {
        isNew = false;
    }

    protected SecuredAbstractPersistent(SecurityResource resource) {
        Check.nonNull(resource, "security resource");
        isNew = true;
        this.resourceId = resource.getId();
    }
    
    /**
     * Lets a caller mark an object built with a resource as not new, so edits on it are
     * permission-checked.
     */
    protected SecuredAbstractPersistent(SecurityResource resource, boolean isNew) {
        Check.nonNull(resource, "security resource");
        this.isNew = isNew;
        this.resourceId = resource.getId();
    }

    @Override
    public String getSecurityResourceId() {
        return resourceId;
    }

    @Override
    public void setSecurityResourceId(String resourceId) {
        throw new UnsupportedOperationException("Unsupported method.");
    }
    
    @Override
    public SecurityResource getSecurityResource() {
        return helper.getResource();
    }

    @Override
    public String getResourceTypeId() {
        return helper.getResourceTypeId();
    }

    @Override
    public SecurityResourceType getResourceType() {
        return helper.getResourceType();
    }

    @Override
    public List<Action> getUserActions() {
        return helper.getUserActions();
    }

    @Override
    public boolean hasRead() {
        return helper.hasRead();
    }

    public boolean hasExecute() {
        return helper.hasExecute();
    }

    @Override
    public boolean hasAction(String actionName) {
        return helper.hasAction(actionName);
    }

    @Override
    public boolean hasAction(Action action) {
        return helper.hasAction(action);
    }

    @Override
    public void assertRead() throws SecurityException {
        helper.assertRead();
    }
    
    public void assertExecute() throws SecurityException {
        helper.assertExecute();
    }
    
    @Override
    public void assertAction(String actionName) throws SecurityException {
        helper.assertAction(actionName);
    }

    @Override
    public boolean assertFieldChange(Object currentObject, Object newObject, String actionName)
            throws SecurityException {
        return helper.assertFieldChange(currentObject, newObject, actionName);
    }

    public boolean assertFieldEdit(Object currentObject, Object newObject) {
        if (!Objects.equals(currentObject, newObject)) {
            if (!isNew) {
                // Only objects not marked new need the permission; values equal by Objects.equals,
                // including two nulls, return false without any check.
                helper.assertAction("Edit Basic Settings");
            }
            return true;
        }
        return false;
    }

    @Override
    public String getPersistentIdentifierString() {
        // Example: path p with relative version 3 gives "p.3"; SecuredHelper audit entries use the
        // path alone.
        PersistenceData pd = getPersistenceData();
        return pd.getPath() + "." + pd.getRelativeVersion();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Restores the helper after default deserialization; without it every permission method
        // would throw NullPointerException.
        helper = new SecuredHelper(this);
    }
}
