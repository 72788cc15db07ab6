/*
 * A generic process: a versioned process stored under processes/<id> that is a secured object of
 * its own, guarded by its security resource (resource type "Process"). Reads and changes go through
 * a SecuredHelper bound to this process. A process restored without a resource id has no resource
 * and so grants nothing. getFilledInDefaultsAndCheckRequired completes the properties a request
 * passes with the defaults of the process's property definitions.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.ds.security.SecuredHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SecuredPersistentProcess extends AbstractPersistentProcess implements UDSecured {

    private static final long serialVersionUID = 1L;

    private String resourceId;

    private transient SecuredHelper helper;

    /**
     * A new process bound to the security resource of this id.
     */
    protected SecuredPersistentProcess(String resourceId) {
        super();
        this.resourceId = resourceId;
        this.helper = new SecuredHelper(this);
    }

    /**
     * A process restored from storage, with its id and security resource id.
     */
    protected SecuredPersistentProcess(String resourceId, UUID systemId) {
        super(systemId);
        this.resourceId = resourceId;
        this.helper = new SecuredHelper(this);
    }

    /**
     * A process restored from storage that has no security resource.
     */
    protected SecuredPersistentProcess(UUID systemId) {
        this(null, systemId);
    }

    /**
     * A new process whose security checks go through the given helper, and which takes the
     * resource of that helper.
     */
    protected SecuredPersistentProcess(SecuredHelper helper) {
        super();
        this.helper = helper;
        SecurityResource resource = helper.getResource();
        this.resourceId = resource == null ? null : resource.getId();
    }

    private SecuredHelper getHelper() {
        if (helper == null) {
            helper = new SecuredHelper(this);
        }
        return helper;
    }

    //----------------------------------------
    // Secured

    @Override
    public String getSecurityResourceId() {
        return resourceId;
    }

    @Override
    public void setSecurityResourceId(String resourceId) {
        throw new UnsupportedOperationException("The security resource of a process cannot be changed.");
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

    public boolean hasExecute() {
        return getHelper().hasExecute();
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

    public void assertExecute() throws SecurityException {
        getHelper().assertExecute();
    }

    @Override
    public void assertAction(String actionName) throws SecurityException {
        getHelper().assertAction(actionName);
    }

    @Override
    public boolean assertFieldChange(Object currentObject, Object newObject, String actionName)
            throws SecurityException {
        return getHelper().assertFieldChange(currentObject, newObject, actionName);
    }

    @Override
    public String getPersistentIdentifierString() {
        PersistenceData pd = getPersistenceData();
        return pd.getPath() + "." + pd.getRelativeVersion();
    }

    //----------------------------------------
    // Properties

    /**
     * The given properties completed with the default of every defined property they lack. The
     * argument is not changed.
     *
     * @throws TranslatableException if a required property has neither a value nor a default
     */
    public Map<String, String> getFilledInDefaultsAndCheckRequired(Map<String, String> properties) {
        Map<String, String> result = new HashMap<String, String>();
        if (properties != null) {
            result.putAll(properties);
        }
        if (getPropSheetDef() != null) {
            for (PropDef propDef : getPropSheetDef().getPropDefList()) {
                String name = propDef.getName();
                if (StringUtils.isEmpty(result.get(name)) && propDef.getDefaultValue() != null) {
                    result.put(name, propDef.getDefaultValue());
                }
                if (propDef.isRequired() && StringUtils.isEmpty(result.get(name))) {
                    throw new TranslatableException("Property %s of process %s is required.",
                            name, getName());
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + "[" + getName() + "]";
    }
}
