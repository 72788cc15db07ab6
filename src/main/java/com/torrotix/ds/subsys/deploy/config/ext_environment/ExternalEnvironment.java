/*
 * Persists an environment that was created by an external blueprint integration and links it to a
 * local environment and an integration provider. The public constructors assign the id, creation
 * time and an empty property sheet, so an instance has identity before it is saved. Deletion is
 * soft: a non-zero ghostedDate marks the record as deleted and may be set only once. Equality and
 * hashing depend only on the generated id.
 */
package com.torrotix.ds.subsys.deploy.config.ext_environment;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_ext_environment")
public class ExternalEnvironment
        extends AbstractEntity<UUID> {
    private static final long serialVersionUID = -9158496608386412787L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * Validation limits the external id to 1 to 36 characters and the name to 1 to 255 characters;
     * these are checked by bean validation, not by the setters.
     */
    @NotNull
    @Column(name = "ext_id")
    @Length(min = 1, max = 36)
    private String externalId;

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @NotNull
    @Column(name = "date_created")
    private long dateCreated;

    /**
     * The blueprint id has no length limit, unlike the blueprint name and version below.
     */
    @NotNull
    @Column(name = "ext_blueprint_id")
    private String externalBlueprintId;

    @NotNull
    @Column(name = "ext_blueprint_name")
    @Length(min = 1, max = 255)
    private String externalBlueprintName;

    @NotNull
    @Column(name = "ext_blueprint_version")
    @Length(min = 1, max = 36)
    private String externalBlueprintVersion;

    /**
     * The URL and the configuration id, name and version are optional and may stay null; only the
     * longer constructor sets the configuration fields.
     */
    @Column(name = "ext_blueprint_url")
    private String externalBlueprintUrl;

    @Column(name = "ext_configuration_id")
    private String externalConfigurationId;

    @Column(name = "ext_configuration_name")
    private String externalConfigurationName;

    @Column(name = "ext_configuration_version")
    private String externalConfigurationVersion;

    /**
     * Optional link to the local environment; a null value is stored as an empty join column.
     */
    @ManyToOne
    @JoinColumn(name = "environment_id")
    private Environment environment;

    /**
     * Zero means live; any non-zero value marks the record deleted, as isDeleted shows.
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    @ManyToOne
    @JoinColumn(name = "integration_provider_id")
    private PatternIntegrationProvider landscaperIntegrationProvider;

    /**
     * CascadeType.ALL makes Hibernate save and delete the property sheet together with this
     * entity, so the sheet must not be shared with another owner.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_sheet_id")
    @Cascade(CascadeType.ALL)
    private PropSheet propSheet;

    /**
     * No-argument constructor for Hibernate; it leaves id null until the row is loaded, so equals
     * and hashCode must not be called on such an instance before that.
     */
    protected ExternalEnvironment() {
    }

    public ExternalEnvironment(String externalId, String name, PatternIntegrationProvider integrationProvider,
                               Environment environment, String extBlueprintId, String extBlueprintVersion,
                               String extBlueprintName, String extBlueprintUrl) {
        // The id is created here rather than by the database, so equals and hashCode work before
        // the entity is saved.
        this.id = IDGenerator.createID();
        this.dateCreated = System.currentTimeMillis();
        this.propSheet = PropSheet.create();
        this.externalId = externalId;
        // Goes through setName so the constructor applies the same control-character check as
        // later renames.
        setName(name);
        this.environment = environment;
        this.landscaperIntegrationProvider = integrationProvider;
        this.externalBlueprintId = extBlueprintId;
        this.externalBlueprintVersion = extBlueprintVersion;
        this.externalBlueprintName = extBlueprintName;
        this.externalBlueprintUrl = extBlueprintUrl;
    }

    /**
     * Adds the external configuration fields to what the shorter constructor sets.
     */
    public ExternalEnvironment(String externalId, String name, PatternIntegrationProvider integrationProvider,
                               Environment environment, String extBlueprintId, String extBlueprintVersion,
                               String extBlueprintName, String extBlueprintUrl, String extConfigId,
                               String extConfigVersion, String extConfigName) {
        // Chaining keeps id, creation time and property sheet setup in one place.
        this(externalId, name, integrationProvider, environment, extBlueprintId, extBlueprintVersion,
                extBlueprintName, extBlueprintUrl);
        this.externalConfigurationId = extConfigId;
        this.externalConfigurationName = extConfigName;
        this.externalConfigurationVersion = extConfigVersion;
    }


    @Override
    public UUID getId() {
        return this.id;
    }

    public boolean isDeleted() {
        return this.ghostedDate != 0;
    }

    /**
     * The first non-zero value is final; while the date is still zero the setter may be called
     * again, including with zero.
     */
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // The name is passed to the control-character check before it is stored, so a rejected
        // name leaves the old value in place.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    /**
     * @return the externalId
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * @param externalId the externalId to set
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * @return the externalBlueprintUrl
     */
    public String getExternalBlueprintUrl() {
        return externalBlueprintUrl;
    }

    /**
     * @param externalBlueprintUrl the externalBlueprintUrl to set
     */
    public void setExternalBlueprintUrl(String externalBlueprintUrl) {
        this.externalBlueprintUrl = externalBlueprintUrl;
    }

    /**
     * @return the environment
     */
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getDateCreated() {
        return dateCreated;
    }

    /**
     * @return the externalBlueprintId
     */
    public String getExternalBlueprintId() {
        return externalBlueprintId;
    }

    /**
     * @param externalBlueprintId the externalBlueprintId to set
     */
    public void setExternalBlueprintId(String externalBlueprintId) {
        this.externalBlueprintId = externalBlueprintId;
    }

    /**
     * @return the externalBlueprintName
     */
    public String getExternalBlueprintName() {
        return externalBlueprintName;
    }

    /**
     * @param externalBlueprintName the externalBlueprintName to set
     */
    public void setExternalBlueprintName(String externalBlueprintName) {
        this.externalBlueprintName = externalBlueprintName;
    }


    /**
     * @return the externalBlueprintVersion
     */
    public String getExternalBlueprintVersion() {
        return externalBlueprintVersion;
    }

    /**
     * @param externalBlueprintVersion the externalBlueprintVersion to set
     */
    public void setExternalBlueprintVersion(String externalBlueprintVersion) {
        this.externalBlueprintVersion = externalBlueprintVersion;
    }

    /**
     * @return the externalConfigurationId
     */
    public String getExternalConfigurationId() {
        return externalConfigurationId;
    }

    /**
     * @param externalConfigurationId the externalConfigurationId to set
     */
    public void setExternalConfigurationId(String externalConfigurationId) {
        this.externalConfigurationId = externalConfigurationId;
    }

    /**
     * @return the externalConfigurationName
     */
    public String getExternalConfigurationName() {
        return externalConfigurationName;
    }

    /**
     * @param externalConfigurationName the externalConfigurationName to set
     */
    public void setExternalConfigurationName(String externalConfigurationName) {
        this.externalConfigurationName = externalConfigurationName;
    }


    /**
     * @return the externalConfigurationVersion
     */
    public String getExternalConfigurationVersion() {
        return externalConfigurationVersion;
    }

    /**
     * @param externalConfigurationVersion the externalConfigurationVersion to set
     */
    public void setExternalConfigurationVersion(String externalConfigurationVersion) {
        this.externalConfigurationVersion = externalConfigurationVersion;
    }

    /**
     * @return the landscaperIntegrationProvider
     */
    public PatternIntegrationProvider getLandscaperIntegrationProvider() {
        return landscaperIntegrationProvider;
    }

    /**
     * @return the propSheet
     */
    public PropSheet getPropSheet() {
        return propSheet;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ExternalEnvironment) {
            ExternalEnvironment other = (ExternalEnvironment) obj;
            // Only ids are compared; two instances with the same id are equal even if their other
            // fields differ.
            result = other.getId().equals(this.getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Mixing in the class hash keeps this entity's hash apart from a different entity type
        // with the same UUID: hash = (31 + classHash) * 31 + idHash.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Produces text such as ExternalEnvironment#<id> (<name>).
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
}
