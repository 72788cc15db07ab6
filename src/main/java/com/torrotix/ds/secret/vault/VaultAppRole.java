/*
 * Persists a Vault AppRole (a role id plus an optional secret id) that belongs to one Vault secret
 * store and is guarded by a security resource. The secret id is only ever held encrypted and is
 * decrypted on each read. When no secret id is stored, getSecretPrompts asks for one at run time.
 * toJSON masks the secret as "****", and setSecretId ignores that same mask, so posting the JSON
 * back leaves the stored secret unchanged.
 */
package com.torrotix.ds.secret.vault;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.secret.SecretPromptProvider;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ds_vault_approle")
public class VaultAppRole
    extends SecuredAbstractEntity
    implements SecretPromptProvider {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    protected UUID id;

    @NotNull
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="secret_store_id", updatable = false)
    protected VaultSecretStore vaultSecretStore;

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 63)
    protected String name;

    @NotNull
    @Column(name = "role_id")
    @Type(type = "text")
    @Length(min = 0, max = 255)
    protected String roleId;

    /**
     * Holds the encrypted form produced by setSecretId0, or null when no secret id was given; it
     * is never the plain text.
     */
    @Column(name = "secret_id")
    @Type(type = "text")
    @Length(min = 0, max = 255)
    protected String secretId;

    /**
     * No-argument constructor for the persistence layer; it leaves every field unset.
     */
    protected VaultAppRole() {
    }

    public VaultAppRole(VaultSecretStore vaultSecretStore, String name,
            String roleId, String secretId, SecurityResource securityResource) {
        super(securityResource);

        this.id = IDGenerator.createID();

        this.vaultSecretStore = vaultSecretStore;
        // getClass() throws NullPointerException on a null store, so a role can't be built without
        // one.
        vaultSecretStore.getClass();

        // setName0 runs after super(securityResource), so the security resource gets the
        // lowercased name as well.
        setName0(name);

        Validate.checkStringLength(roleId, 1, 255, "roleId");
        this.roleId = roleId;

        // Null check: getClass() throws NullPointerException when roleId is null.
        roleId.getClass();
        // The constructor stores the secret id directly, without the permission check that
        // setSecretId makes.
        setSecretId0(secretId);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public VaultSecretStore getVaultSecretStore() {
        return vaultSecretStore;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Blank input becomes null before the edit check, so "  " is treated the same as no name.
        name = StringUtil.trimToNull(name);
        if (assertFieldEdit(this.name, name)) {
            setName0(name);
        }
    }

    protected void setName0(String name) {
        Validate.checkLabel(name, "name");
        // Locale.US keeps lowercasing independent of the server's locale; for example "MyRole" is
        // stored as "myrole".
        name = name.toLowerCase(Locale.US);
        this.name = name;

        SecurityResource securityResource = getSecurityResource();
        // The security resource's name is kept equal to the role's name whenever one is attached.
        if (securityResource != null) {
            securityResource.setName(this.name);
        }
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        if (assertFieldEdit(this.roleId, roleId)) {
            Validate.checkStringLength(roleId, 1, 255, "roleId");
            this.roleId = roleId;
        }
    }

    public String getSecretId() {
        return CryptStringUtil.decrypt(secretId);
    }

    public void setSecretId(String secretId) {
        // "****" is the mask that toJSON emits, so a client that echoes it back keeps the current
        // secret.
        if ("****".equals(secretId)) {
            return;
        }

        // When clearing a secret that is already absent there is nothing to change, so the call
        // returns before the permission check.
        if (StringUtils.isEmpty(secretId) && StringUtils.isEmpty(this.secretId)) {
            return;
        }

        // Any real change, including clearing an existing secret, needs the "Edit Basic Settings"
        // action on this role.
        assertAction("Edit Basic Settings");
        setSecretId0(secretId);
    }

    private void setSecretId0(String secretId) {
        Validate.checkStringLength(secretId, 0, 100, "secretId");
        try {
            String newValue = null;
            // Both null and "" are stored as null, so getSecretPrompts will then ask for a secret
            // id.
            if (secretId != null && secretId.length() > 0) {
                newValue = CryptStringUtil.encrypt(secretId);
            }
            this.secretId = newValue;
        }
        catch (Exception e) {
            throw new TranslatableException("Error encrypting value", e);
        }
    }

    @Override
    public Set<SecretPrompt> getSecretPrompts() {
        // A missing stored secret id produces one "SecretId" prompt; VaultPropertyResolver looks
        // for a supplied value under a key ending in ":SecretId".
        if (secretId == null) {
            return Collections.singleton(new SecretPrompt(this, "SecretId"));
        }
        else {
            return Collections.emptySet();
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();

        String secretId = null;
        // The secret is decrypted here only to learn whether one exists; the JSON gets "****" or
        // null, never the value itself.
        if (getSecretId() != null) {
            secretId = "****";
        }

        result.put("id", getId().toString())
                .put("type", "vaultAppRole")
                .put("name", getName())
                .put("roleId", getRoleId())
                .put("secretId", secretId)
                .put("storeId", getVaultSecretStore().getId())
                .put("storeName", getVaultSecretStore().getName());

        return result;
    }
}
