/*
 * Represents a named block of template text attached to a component and stored in a versioned
 * repository at the path components/<componentId>/configTemplates/<name>. Identity is a UUID, and
 * equality and hashing use only that id. Changing the data clears the deleted flag and marks the
 * record dirty. Marking dirty requires the owning component to allow "Manage Configuration
 * Templates". That component is looked up lazily from componentId. The fields name, componentId
 * and data are package-visible so the XML helper in this package can read and assign them
 * directly.
 */
package com.torrotix.ds.subsys.deploy.config.config_template;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

/**
 * Deploy configuration template object.
 */
public class ConfigTemplate
    implements Persistent {
    private static final long serialVersionUID = -9158496608386412787L;

    private PersistenceData persistenceData = new PersistenceData(this, true);
    /**
     * Defaults to a freshly generated UUID; the restore constructor replaces it with the stored
     * id.
     */
    private UUID id = IDGenerator.createID();

    // NOTE: must be accessed by field not by getters

    String name;
    /**
     * Only componentId is persisted; the Component object is resolved on demand by getComponent.
     */
    UUID componentId;


    // Persisted in repository
    // NOTE: must be accessed by field not by getters

    String data;

    // Transient

    private transient Component component;


    /**
     * Constructor using id.
     */
    protected ConfigTemplate(UUID id) {
        this.id = id;
        // Passing false skips the permission check, so restoring a stored template needs no
        // component lookup.
        setDirty(false);
    }

    /**
     * Create a new configuration template with data.
     */
    protected ConfigTemplate(Component component,
                             String name,
                             String data) {
        this.component = component;
        // component must be non-null, since its id is read immediately.
        this.componentId = component.getId();

        Validate.validateConfigTemplateName(name);
        // The name is checked before it becomes part of the repository path, with length bounds 1
        // and 128.
        Validate.checkStringLength(name, 1, 128, "Name");

        this.name = name;
        this.data = data;

        // The path embeds the name, so for component id X and name app.properties it is
        // components/X/configTemplates/app.properties; equal names under one component give equal
        // paths.
        persistenceData.setPath("components/" + this.componentId + "/configTemplates/" + this.name);
    }

    public UUID getId() {
        return id;
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    public String getName() {
        return name;
    }

    public UUID getComponentId() {
        return componentId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;

        // The deleted flag is cleared before dirtying, so any data change leaves the record
        // flagged as not deleted.
        persistenceData.setDeleted(false);
        setDirty(true);
    }

    public Component getComponent() {
        // The transient field is skipped by Java serialization, so a deserialized instance repeats
        // this lookup once and then reuses the cached result.
        if (componentId != null && component == null) {
            component = getComponentFactory().getComponentForId(componentId);
        }

        return component;
    }

    public void setDirty(boolean dirty) {
        persistenceData.setDirty(dirty);

        // Only setDirty(true) runs the permission check; setDirty(false) never does.
        if (dirty) {
            assertConfigTemplatePermission();
        }
    }

    private void assertConfigTemplatePermission() {
        Component component = getComponent();

        component.assertAction("Manage Configuration Templates");
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ConfigTemplate) {
            ConfigTemplate other = (ConfigTemplate) obj;

            // Compares ids only, so a null or a non-ConfigTemplate argument yields false.
            result = other.getId().equals(getId());
        }

        return result;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;

        // Yields (31 + classHash) * 31 + idHash.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Produces the simple class name, then "#", then the UUID.
        return getClass().getSimpleName() + "#" + getId();
    }


    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
