/*
 * Persists a secret store of type "vault" as a JPA entity in table ds_vault_secret_store, adding a
 * required URL and an optional namespace to the fields inherited from SecretStore. Both setters go
 * through assertFieldEdit, so changing a value on a stored entity requires the Edit Basic Settings
 * permission, and a value equal to the current one is not assigned. update applies the base fields
 * first, then url and namespace from the incoming JSON, and getExtendedJSON writes both next to
 * the basic JSON. App roles belonging to this store are fetched through the factory lookup on
 * demand rather than held as a mapped collection.
 */
package com.torrotix.ds.secret.vault;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.SecretStore;
import com.torrotix.security.SecurityResource;

import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_vault_secret_store")
public class VaultSecretStore extends SecretStore {
    private static final long serialVersionUID = -497515954584224312L;

    @Column(name="url", nullable=false)
    @Length(min=1, max=4000)
    private String url;

    @Column(name="namespace", nullable=true)
    @Length(max=4000)
    private String namespace;

    
    protected VaultSecretStore() { 
        // for Hibernate
    }
    
    public VaultSecretStore(String name, String description, String url, String namespace, SecurityResource securityResource) {
        super(name, description, securityResource);
        this.url = url;
        // The url is assigned before the null check, so a null url throws NullPointerException
        // only after the super constructor has run.
        Objects.requireNonNull(url);
        this.namespace = namespace;
    }

    public void setUrl(String newUrl) {
        // assertFieldEdit returns true only when the value differs; on an entity that is not new
        // it first asserts Edit Basic Settings, which throws if the user lacks it.
        if (assertFieldEdit(this.url, newUrl)) {
            this.url = newUrl;
        }
    }

    public String getUrl() {
        return this.url;
    }

    public void setNamespace(String namespace) {
        if (assertFieldEdit(this.namespace, namespace)) {
            this.namespace = namespace;
        }
    }

    public String getNamespace() {
        return namespace;
    }
    
    @Override
    public void update(JSONObject obj) {
        super.update(obj);
        updateString(obj, "url", this::setUrl);
        updateString(obj, "namespace", this::setNamespace);
    }
    
    @Override
    public JSONObject getExtendedJSON() throws JSONException {
        return getBasicJSON()
                .put("url", this.url)
                .put("namespace", getNamespace());
    }

    @Override
    public String getType() {
        return "vault";
    }
    
    public List<VaultAppRole> getVaultAppRoleList() {
        // Queries the factory on each call, so the list reflects the stored app roles at that
        // moment and nothing is cached on this entity.
        return getVaultAppRoleFactory().getVaultAppRoles(this);
    }

    public VaultAppRole getVaultAppRole(String name) {
        return getVaultAppRoleFactory().getVaultAppRoleByStoreAndName(this, name);
    }

    private VaultAppRoleFactory getVaultAppRoleFactory() {
        return FactoryLookup.getVaultAppRoleFactory();
    }
}
