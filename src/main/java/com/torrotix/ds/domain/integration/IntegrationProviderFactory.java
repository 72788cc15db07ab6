/*
 * Generic factory that creates, soft-deletes and looks up one provider subclass. Each concrete
 * factory names that subclass through its class and constructor methods.
 */
package com.torrotix.ds.domain.integration;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public abstract class IntegrationProviderFactory<T extends IntegrationProvider<T>>
    extends DatabaseFactory {

    protected IntegrationProviderFactory(
            SecurityResourceFactory securityResoureFactory, TeamFactory teamFactory) {
        super(securityResoureFactory, teamFactory);
    }

    public abstract Class<T> getIntegrationProviderClass();

    public abstract T constructProviderInstance();

    public T createIntegrationProvider(String name) {
        // The name is set, and its duplicate check run, before save, so a rejected name leaves
        // nothing persisted.
        T result = constructProviderInstance();
        result.setName(name);
        this.getSession().save(result);
        return result;
    }

    public void delete(T provider) {
        // Soft delete: only the ghosted date changes, and deleting an already deleted provider
        // throws from setGhostedDate.
        provider.setGhostedDate(new Date().getTime());
    }

    public T getIntegrationProviderForId(UUID id) {
        return this.getEntityForId(this.getIntegrationProviderClass(), id, "integrationProvider");
    }

    @SuppressWarnings("unchecked")
    public List<T> getAllIntegrationProviders() {
        Criteria criteria = this.generateCriteria(this.getIntegrationProviderClass());
        // Keeps only providers whose ghosted date is still zero, so deleted ones are left out.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    public T getIntegrationProviderForName(String name) {
        return (T) this.getUnghostedEntityForName(this.getIntegrationProviderClass(), name);
    }
}
