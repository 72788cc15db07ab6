/*
 * Stores integration providers as rows of one shared table, where a discriminator column tells the
 * concrete subclass apart. Each provider gets a UUID, a unique name, an optional description, a
 * cascaded property sheet and a creation time. Deletion is soft: a non-zero ghosted date marks a
 * provider deleted. The self-referencing type parameter lets setName ask the subclass's own
 * factory for a provider with the same name. Each subclass must therefore supply its factory, a
 * connection check and help hints for connection failures.
 */
package com.torrotix.ds.domain.integration;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_integration_provider")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="classname", discriminatorType = DiscriminatorType.STRING)
public abstract class IntegrationProvider<T extends IntegrationProvider<T>> extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -4921544836136558221L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Override
    public UUID getId() {
        return id;
    }

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Any provider found under this name blocks the change unless it is this same entity, so
        // setting a provider's current name again passes. Both checks run before the assignment,
        // so a rejected name leaves the field unchanged.
        T duplicateCheck = getProviderFactory().getIntegrationProviderForName(name);
        if (duplicateCheck != null && duplicateCheck.equals(this) == false) {
            throw new TranslatableException("An IntegrationProvider named %s already exists.", name);
        }
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    public boolean isDeleted() {
        // Zero means not deleted, which is also the value the factory's list query filters on.
        return this.ghostedDate != 0;
    }

    /**
     * @param ghostedDate the ghosted date to set
     */
    public void setGhostedDate(long ghostedDate) {
        // The date can be set only once: after it is non-zero, any later call throws, even with
        // the same value. A call with zero while the date is still zero changes nothing.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    @Column(name = "description")
    @Length(max = 4000)
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_sheet_id")
    @Cascade({CascadeType.ALL})
    private PropSheet propSheet;

    protected PropSheet getPropSheet() {
        return propSheet;
    }

    /**
     * Callers get the flattened, dereferenced form rather than the stored sheet, which only
     * subclasses reach through getPropSheet.
     */
    public PropSheet getReadOnlyPropSheet() {
        return propSheet.getFlatDereferencedPropSheet();
    }

    @NotNull
    @Column(name="date_created")
    private long dateCreated;

    /**
     * No-argument constructor for the persistence layer; it leaves id, sheet and creation date
     * unset.
     */
    protected IntegrationProvider() {}

    /**
     * The argument is ignored; this overload builds a new provider with a fresh id, a newly
     * created property sheet and the current time as creation date.
     */
    protected IntegrationProvider(int placeholder) {
        this.id = IDGenerator.createID();
        this.propSheet = PropSheet.create();
        this.dateCreated = System.currentTimeMillis();
    }

    public abstract IntegrationProviderFactory<T> getProviderFactory();

    public abstract void checkConnection() throws Exception;

    public abstract List<String> getHelpOnConnectionException(Exception e);

}
