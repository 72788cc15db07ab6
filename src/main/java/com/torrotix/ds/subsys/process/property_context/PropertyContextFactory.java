/*
 * Creates, loads and queries persisted PropertyContext records through the session inherited from
 * DatabaseFactory. New contexts come from PropertyContext.create, may be filled with plain and
 * secure properties, and are saved before being returned. The queries check whether a prop sheet
 * belongs to any context and list one context's group mappings for a prefix in their stored order.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.TypedQuery;

public class PropertyContextFactory extends DatabaseFactory {

    public PropertyContextFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory){
        super(securityResourceFactory, teamFactory);
    }

    public PropertyContext createPropertyContext() {
        PropertyContext result = PropertyContext.create();
        getSession().save(result);
        return result;
    }

    /**
     * Every entry of properties is written to the new context's prop sheet: a key listed in
     * securePropertyNames goes through setSecurePropValue, and every other key goes through
     * setPropValue. Names in securePropertyNames that are not keys of properties have no effect.
     */
    public PropertyContext createPropertyContext(Map<String, String> properties, Collection<String> securePropertyNames) {
        PropertyContext context = PropertyContext.create();
        PropSheet propSheet = context.getPropSheet();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (securePropertyNames.contains(property.getKey())) {
                propSheet.setSecurePropValue(property.getKey(), property.getValue());
            }
            else {
                propSheet.setPropValue(property.getKey(), property.getValue());
            }
        }
        getSession().save(context);
        return context;
    }

    public PropertyContext getPropertyContext(UUID propertyContextId) {
        return getEntityForId(PropertyContext.class, propertyContextId, PropertyContext.class.getSimpleName());
    }

    /**
     * Selects a constant limited to one row, so the result is true as soon as any PropertyContext
     * references the sheet, and no context is loaded.
     */
    public boolean isPropertyContextPropertySheet(UUID propSheetId) {
        TypedQuery<Integer> q = getSession()
                .createQuery("select 1 from PropertyContext where propSheet.id = :ps", Integer.class);
        q.setParameter("ps", propSheetId);
        q.setMaxResults(1);
        return q.getResultStream().findFirst().isPresent();
    }

    /**
     * Rows are sorted by the order field, which is mapped to index_order, so mappings come back in
     * creation order; an unknown id or prefix gives an empty list.
     */
    public List<PropertyContextGroupMapping> getMappingsForPropertyContext(UUID id, String prefix) {
        TypedQuery<PropertyContextGroupMapping> q = getSession()
        	.createQuery("from PropertyContextGroupMapping where propertyContext.id = :id and prefix = :prefix order by order", PropertyContextGroupMapping.class);
        q.setParameter("id", id);
        q.setParameter("prefix", prefix);
        return q.getResultList();
    }
}
