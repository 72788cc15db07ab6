/*
 * Abstract persisted secret store, a row in ds_secret_store with a joined table for each concrete
 * type. It holds the shared id, name and description, and ties the name to the store's security
 * resource. A name passes label validation and a uniqueness lookup through the secret store
 * factory, then is lowercased and written to both the entity and the resource. Subclasses supply
 * their type name and extra JSON.
 */
package com.torrotix.ds.secret;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/** Entity for holding info to connect to system outside of UCD to retrieve secrets. */
@Entity
@Inheritance(strategy=InheritanceType.JOINED)
@Table(name="ds_secret_store")
public abstract class SecretStore extends SecuredAbstractEntity {
    private static final long serialVersionUID = 5244690782532812331L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull @Column(name="name") @Length(min=1, max=63)
    private String name;

    @Column(name="description") @Length(max=4000)
    private String description;

    /**
     * No-argument constructor for the persistence layer; it sets no id or name.
     */
    protected SecretStore() {
    }

    public SecretStore(String name, String description, SecurityResource securityResource) {
        super(securityResource);
        // The id is fixed at creation; no setter for it exists.
        this.id = IDGenerator.createID();
        checkAndSetName(name);
        this.description = description;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String newName) {
        // The name is checked and written only when assertFieldEdit returns true, so a rejected
        // edit leaves both the entity and its security resource unchanged.
        if (assertFieldEdit(name, newName)) {
            checkAndSetName(newName);
        }
    }

    protected void checkAndSetName(String newName) {
        // Validation and the duplicate lookup run on the raw value, but the lookup lowercases it,
        // so MyVault is rejected when myvault exists, and is otherwise stored as myvault.
        assertValidName(newName);
        newName = newName.toLowerCase(Locale.US);
        // The security resource is renamed together with the entity, keeping both names in the
        // same lowercase form.
        getSecurityResource().setName(newName);
        setName0(newName);
    }

    /**
     * Plain field write with no checks; the public setters reach it only through checkAndSetName.
     */
    protected void setName0(String name) {
        this.name = name;
    }

    public void setDescription(String newDescription) {
        if (assertFieldEdit(description, newDescription)) {
            this.description = newDescription;
        }
    }

    public void update(JSONObject obj) {
        // Only keys present in the JSON are applied, name before description; absent keys leave
        // fields as they are.
        updateString(obj, "name", this::setName);
        updateString(obj, "description", this::setDescription);
    }

    protected void updateString(JSONObject obj, String name, Consumer<String> func) {
        if (obj.has(name)) {
            String val = obj.optString(name);
            func.accept(val);
        }
    }

    /**
     * Get a basic JSON representation of common fields between all secret store types.
     * @return The basic JSON representation.
     * @throws JSONException shouldn't happen.
     */
    public JSONObject getBasicJSON() throws JSONException {
        // Combines the common fields with the subclass's getType value.
        return new JSONObject()
                .put("type", this.getType())
                .put("name", this.getName())
                .put("id", this.getId().toString())
                .put("description", this.getDescription());
    }

    /**
     * Get the {@link SecretStore} type name.
     * @return The type name, unique to each {@link SecretStore}.
     */
    public abstract String getType();

    /**
     * Get the JSON representation specific to this store.
     * @return The extended JSON representation.
     * @throws JSONException shouldn't happen.
     */
    public abstract JSONObject getExtendedJSON() throws JSONException;

    private void assertValidName(String value) {
        try {
            Validate.checkLabel(value, "name");
        } catch (Exception e) {
            // Any validation failure is rewrapped as a TranslatableException carrying the original
            // message and cause.
            throw new TranslatableException("Invalid name specified for secret store: "
                    + e.getMessage(), e);
        }
        // The uniqueness lookup skips security, so a store the current user cannot see still
        // blocks the name.
        if (getFactory().byName(value).withoutSecurity().get() != null) {
            throw new DuplicateNameException(new I18nMessage(
                    "Secret Store with name %s already exists.", value));
        }
    }

    /**
     * Overridable so that a different factory can serve the duplicate-name lookup.
     */
    protected SecretStoreFactory getFactory() {
        return FactoryLookup.getSecretStoreFactory();
    }
}
