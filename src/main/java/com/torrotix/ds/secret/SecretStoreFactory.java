/*
 * Database factory for secret stores that also acts as the securable factory for their security
 * resources. Lookups go through getter objects, either by id or by a lowercased name that matches
 * how SecretStore stores names. Creating a vault store checks the name, builds a security resource
 * with the given or default teams, and saves the entity. Deleting a store checks the Delete
 * permission, removes a vault's app roles as the system user, and then deletes the entity followed
 * by its security resource.
 */
package com.torrotix.ds.secret;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.secret.vault.VaultAppRoleFactory;
import com.torrotix.ds.secret.vault.VaultSecretStore;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.rest.security.DBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.DBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.TeamSpace;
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

public class SecretStoreFactory extends DatabaseFactory implements SecurableFactory {
    private final VaultAppRoleFactory vaultAppRoleFactory;

    public SecretStoreFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory, VaultAppRoleFactory vaultAppRoleFactory) {
        super(securityResourceFactory, teamFactory);
        this.vaultAppRoleFactory = requireNonNull(vaultAppRoleFactory);
    }

    public SecretStore getSecretStore(UUID id) {
        return byId(id).get();
    }

    public SecretStoreByIdGetter byId(UUID id) {
        return new SecretStoreByIdGetter(id);
    }

    public SecretStoreByNameGetter byName(String name) {
        return new SecretStoreByNameGetter(name);
    }

    public List<SecretStore> getSecretStores() {
        // The query is built on the abstract base class, so stores of every concrete type are
        // returned.
        return this.<SecretStore>createCriteriaQueryHelper(SecretStore.class).list();
    }

    public void deleteSecretStore(SecretStore store) {
        // The permission is checked before anything is removed, so a caller without Delete changes
        // nothing.
        store.assertAction("Delete");

        // App roles are removed under the system user, so the caller's own rights on those roles
        // do not block the delete.
        UserLookup.doAsSystemUser(() -> {
            if (store instanceof VaultSecretStore) {
                VaultSecretStore vault = (VaultSecretStore) store;
                vaultAppRoleFactory.deleteAllVaultAppRolesForStore(vault);
            }
        });

        // The resource is read before the store is deleted and removed only after it, so the
        // entity no longer references it when it goes.
        SecurityResource secRes = store.getSecurityResource();
        getSession().delete(store);
        getSecurityResourceFactory().deleteResource(secRes);
    }

    public void deleteSecretStore(UUID id) {
        // Resolves the id through getSecretStore and then follows the same delete order.
        deleteSecretStore(getSecretStore(id));
    }

    public VaultSecretStore createVaultSecretStore(String name, String desc, String url,
            String namespace, Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        // The name is checked before the security resource is built, so a duplicate name creates
        // no resource; the SecretStore constructor checks again.
        if (exists(name)) {
            throw new DuplicateNameException(new I18nMessage(
                    "Secret Store with name %s already exists.", name));
        }

        SecurityResource res;
        // Null means no mapping was given and selects the default teams; an empty map still goes
        // to createResourceWithTeams.
        if (teamRoleMappings != null) {
            res = createResourceWithTeams(SecretStore.class, name, teamRoleMappings);
        } else {
            // No team mappings passed: use the default teams
            res = createResourceForSecuredWithDefaultTeams(SecretStore.class, name);
        }

        VaultSecretStore store = new VaultSecretStore(name, desc, url, namespace, res);
        getSession().save(store);

        return store;
    }

    private boolean exists(String name) {
        // Skips security, so names of stores hidden from the current user still count as taken.
        return new SecretStoreByNameGetter(name).withoutSecurity().get() != null;
    }

    public class SecretStoreByIdGetter
            extends DatabaseFactory.ByIdGetter<SecretStore, SecretStoreByIdGetter> {
        protected SecretStoreByIdGetter(UUID id) {
            super(SecretStore.class, id);
        }
    }

    public class SecretStoreByNameGetter
    extends DatabaseFactory.SingleResultQueryGetter<SecretStore, SecretStoreByNameGetter> {
        private final String name;

        SecretStoreByNameGetter(String name) {
            super(SecretStore.class);
            // Lowercasing with Locale.US gives the same form that SecretStore.checkAndSetName
            // stores, so lookups ignore case: MyVault finds myvault.
            this.name = name.toLowerCase(Locale.US);
        }

        @Override
        protected Expression<Boolean> buildWhereClause(CriteriaBuilder cb,
                Root<SecretStore> root) {
            // Exact match against the stored lowercase name.
            return cb.equal(root.<String>get("name"), getName());
        }

        private String getName() {
            return name;
        }
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {
        // Both retrievers work from the ds_secret_store table name, the same table the entity maps
        // to.
        return new DBMappedSecurityResourceRetriever("ds_secret_store")
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
            ResourceRoleParam role, String nameFilterString) {
        return new DBUnmappedSecurityResourceRetriever("ds_secret_store")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}
