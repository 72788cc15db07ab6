/*
 * Builds, finds and deletes VaultAppRole rows and serves them to the security layer. Creation
 * rejects a second role with the same lowercased name in the same store, and that check runs
 * without security filtering. Deletion first asserts the role's "Delete" action, then removes the
 * row and its security resource. Name lookups go through a private query getter that matches on
 * store and lowercased name; id lookups go through a ByIdGetter.
 */
package com.torrotix.ds.secret.vault;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.CriteriaQueryHelper;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.web.rest.security.DBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.DBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;

public class VaultAppRoleFactory
    extends DatabaseFactory
    implements SecurableFactory {

    /**
     * Presumably the display name for this securable type; nothing in this class reads it.
     */
    public static final String TYPE_NAME = "Vault AppRole";
    private static final String TABLE_NAME = "ds_vault_approle";

    public VaultAppRoleFactory(SecurityResourceFactory securityResourceFactory,
        TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public VaultAppRole getVaultAppRole(UUID id) {
        // Shorthand for byId(id).get(); any filtering or failure on an unknown id is the getter's.
        return byId(id).get();
    }

    public VaultAppRoleByIdGetter byId(UUID id) {
        return new VaultAppRoleByIdGetter(id);
    }

    public List<VaultAppRole> getVaultAppRoles() {
        // An empty query helper, with no where clause, returns every role across all stores.
        return createCriteriaQueryHelper(VaultAppRole.class).list();
    }

    public List<VaultAppRole> getVaultAppRoles(VaultSecretStore store) {
        CriteriaQueryHelper<VaultAppRole, VaultAppRole> helper = createCriteriaQueryHelper(VaultAppRole.class);
        // Matches on the vaultSecretStore association, so this returns only the roles of that one
        // store.
        helper.andWhereEqual("vaultSecretStore", store);
        return helper.list();
    }

    public VaultAppRole getVaultAppRoleByStoreAndName(
            VaultSecretStore store, String name) {
        // This lookup runs with the getter's default security, unlike exists(), which turns it
        // off.
        return new VaultAppRoleByNameGetter(store, name).get();
    }

    public VaultAppRole createVaultAppRole(VaultSecretStore store, String name,
            String roleId, String secret, SecurityResource res) {
        // The check compares the lowercased name, so "Prod" and "prod" collide within one store;
        // the same name may exist in other stores.
        if (exists(store, name)) {
            throw new DuplicateNameException(
                new I18nMessage("An AppRole with name %s already exists in the Vault Secret Store", name));
        }
        // The constructor encrypts the secret and lowercases the name before the row is saved.
        VaultAppRole appRole = new VaultAppRole(store, name, roleId, secret, res);

        // The entity is only added to the session here; when it is written out depends on the
        // session.
        getSession().save(appRole);
        return appRole;
    }

    public void deleteVaultAppRole(VaultAppRole vaultAppRole) {
        // Permission is checked before anything is removed, so a caller without "Delete" changes
        // nothing.
        vaultAppRole.assertAction("Delete");
        // The security resource is read before the entity is deleted so it can be removed
        // afterwards.
        SecurityResource secRes = vaultAppRole.getSecurityResource();

        getSession().delete(vaultAppRole);

        getSecurityResourceFactory().deleteResource(secRes);
    }

    public void deleteVaultAppRole(UUID vaultAppRoleId) {
        // The id is resolved to an entity first; the "Delete" check then runs on that entity.
        deleteVaultAppRole(getVaultAppRole(vaultAppRoleId));
    }

    public void deleteAllVaultAppRolesForStore(VaultSecretStore store) {
        // Each role goes through deleteVaultAppRole, so every one of them needs the "Delete"
        // action; a failure stops the loop part way.
        getVaultAppRoles(store).forEach(this::deleteVaultAppRole);
    }

    private boolean exists(VaultSecretStore store, String name) {
        // withoutSecurity() makes the duplicate check see roles the caller can't read, so a hidden
        // role still blocks the name.
        VaultAppRole existing = new VaultAppRoleByNameGetter(store, name).withoutSecurity().get();
        return (existing != null);
    }

    /* SecurableFactory implementation */

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
        TeamParam teamParam) {
        // Both retrievers work from the table name, so they return security resources of rows in
        // ds_vault_approle.
        return new DBMappedSecurityResourceRetriever(TABLE_NAME)
            .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
        ResourceRoleParam role, String nameFilterString) {
        return new DBUnmappedSecurityResourceRetriever(TABLE_NAME)
            .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    public Set<VaultAppRole> getVaultAppRolesForSecurityResources(
        List<String> ids) {
        // Maps security resource ids back to their VaultAppRole entities through the shared
        // DatabaseFactory helper.
        return getEntitiesForSecurityResources(VaultAppRole.class, ids);
    }

    /* Getters */

    private class VaultAppRoleByNameGetter
        extends SingleResultQueryGetter<VaultAppRole, VaultAppRoleByNameGetter> {

        private final VaultSecretStore store;
        private final String name;

        VaultAppRoleByNameGetter(VaultSecretStore store, String name) {
            super(VaultAppRole.class);
            // Lowercasing matches how setName0 stores names, so lookups ignore case; a null name
            // throws NullPointerException here.
            this.name = name.toLowerCase(Locale.US);
            (this.store = store).getClass();
        }

        @Override
        protected Expression<Boolean> buildWhereClause(CriteriaBuilder cb,
                                                       Root<VaultAppRole> root) {
            // Both conditions must hold: the row belongs to this store and has exactly this
            // lowercased name.
            return cb.and(
                cb.equal(root.get("vaultSecretStore"), getStore()),
                cb.equal(root.get("name"), getName()));
        }

        private String getName() {
            return name;
        }

        private VaultSecretStore getStore() {
            return this.store;
        }
    }

    /**
    * Takes a vault app role id and returns the app role
    *
    */
    public class VaultAppRoleByIdGetter extends ByIdGetter<VaultAppRole, VaultAppRoleByIdGetter> {

        /**
         * Only this factory or its subclasses create these; callers reach one through byId.
         */
        protected VaultAppRoleByIdGetter(UUID id) {
            super(VaultAppRole.class, id);
        }
    }
}
