/*
 * Creates, looks up and deletes property sheets in two stores: a database session for plain sheets
 * and a version-control session for versioned ones. All create methods funnel into
 * createGenericPropSheet, which builds and configures the sheet. The DB and versioned wrappers
 * differ only in the path they pass and the session they save to. Lookups use the inherited
 * restore helpers, and handle lookups check read access through the interceptor registry. The
 * no-security lookup runs that same path temporarily as the system user.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class PropSheetFactory extends AbstractPropertyFactory<PropSheet> {

    /**
     * Creates a db persisted PropSheet from the specified parameters.
     * 
     * @param group the container PropSheetGroup
     * @param name the name to give the new PropSheet
     * @return the new PropSheet instance.
     */
    public PropSheet createPropSheet(PropSheetGroup group, String name) {
        // Creates a name-only sheet with no template or definition and saves it immediately in the
        // DB session.
        return createDBPropSheet(group, name, null, null, null);
    }

    /**
     * Creates a db persisted PropSheet from the TemplatePropSheet.
     * 
     * @param group the container PropSheetGroup
     * @param template the TemplatePropSheet to use
     * @param properties an optional Map of name=value property pairs to set on the PropSheet instance
     * @return the new PropSheet instance.
     */
    public PropSheet createPropSheet(PropSheetGroup group, PropSheet template, Map<String, String> properties) {
        return createDBPropSheet(group, null, template, null, properties);
    }

    /**
     * Creates a db persisted PropSheet from the PropSheetDef and sets default values from it.
     * 
     * @param group the container PropSheetGroup
     * @param propSheetDef the PropSheetDef to use
     * @param properties an optional Map of name=value property pairs to set on the PropSheet instance
     * @return the new PropSheet instance.
     */
    public PropSheet createPropSheet(PropSheetGroup group, PropSheetDef propSheetDef, Map<String, String> properties) {
        return createDBPropSheet(group, null, null, propSheetDef, properties);
    }
    
    // Versioned (VC persisted) factory-methods follow
    //

    /**
     * Creates a VC persisted PropSheet from the specified parameters.
     * 
     * @param path the path for the new PropSheet, used when the group is not versioned
     * @param group the container PropSheetGroup
     * @param name the name to give the new PropSheet
     * @return the new PropSheet instance.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group,
            String name) {
        // path is used only when group is null or not versioned; a versioned group replaces it.
        return createVersionedPropSheet(path, group, name, null, null, null);
    }

    /**
     * Creates a VC persisted PropSheet from the TemplatePropSheet.
     * 
     * @param path the path for the new PropSheet, used when the group is not versioned
     * @param group the container PropSheetGroup
     * @param template the TemplatePropSheet to use
     * @param properties an optional Map of name=value property pairs to set on the PropSheet instance
     * @return the new PropSheet instance.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheet template, Map<String, String> properties) {
        return createVersionedPropSheet(path, group, null, template, null, properties);
    }

    /**
     * Creates a VC persisted PropSheet from the PropSheetDef and sets default values from it.
     * 
     * @param path the path for the new PropSheet, used when the group is not versioned
     * @param group the container PropSheetGroup
     * @param propSheetDef the PropSheetDef to use
     * @param properties an optional Map of name=value property pairs to set on the PropSheet instance
     * @return the new PropSheet instance.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheetDef propSheetDef, Map<String, String> properties) {
        return createVersionedPropSheet(path, group, null, null, propSheetDef, properties);
    }

    /**
     * Passes a null path, so DB sheets get no persistence path set, then saves through the DB
     * session.
     */
    private PropSheet createDBPropSheet(PropSheetGroup group, String name,
            PropSheet template, PropSheetDef propSheetDef,
            Map<String, String> properties) {
        PropSheet result = createGenericPropSheet(null, group, name, template, propSheetDef, properties);
        
        getDBSession().save(result);
        
        return result;
    }
    
    private PropSheet createVersionedPropSheet(String path, PropSheetGroup group, String name,
            PropSheet template, PropSheetDef propSheetDef,
            Map<String, String> properties) {
        // a versioned group places its prop sheets below its own path
        if (group != null && group.isVersioned()) {
            // For a group at path "/g/1" the sheet path becomes "/g/1/propSheets/{id}". The {id}
            // part is filled in once the sheet's id exists.
            path = group.getPersistenceData().getPath() + "/propSheets/{id}";
        }
        
        PropSheet result = createGenericPropSheet(path, group, name, template, propSheetDef, properties);
        
        // Uses saveOrUpdate in the VC session, where the DB variant uses save.
        getVCSession().saveOrUpdate(result);
        
        return result;
    }

    private PropSheet createGenericPropSheet(String path, PropSheetGroup group, String name, 
            PropSheet template, PropSheetDef propSheetDef,
            Map<String, String> properties) {
        // The id is assigned at creation, which is why the {id} placeholder can be replaced right
        // after.
        PropSheet result = PropSheet.create();
        
        if (path != null) {
            // Every "{id}" occurrence is replaced by the new sheet's UUID string.
            path = path.replace("{id}", result.getId().toString());
            result.getPersistenceData().setPath(path);
        }
        if (group != null) {
            group.addPropSheet(result);
        }
        // A template takes precedence over a definition. The name is applied only when neither is
        // given, so only the name-only overloads set it here.
        if (template != null) {
            result.setTemplate(template);
        } else if (propSheetDef != null) {
            result.setPropSheetDef(propSheetDef);
            result.setDefaultPropertiesFromPropSheetDef();
        } else if (name != null) {
            result.setName(name);
        }
        // Applied last, so explicit name=value pairs override defaults copied from the definition.
        if (properties != null) {
            result.setPropValues(properties);
        }
        
        return result;
    }

    /**
     * Any IllegalArgumentException from the lookup is swallowed, so an unknown id yields null
     * instead of an exception.
     */
    public PropSheet getPropSheetForId(UUID id) {
        PropSheet result = null;

        try {
            result = getEntityForId(PropSheet.class, id, "PropSheet");
        }
        catch(IllegalArgumentException ex) {
            // no prop sheet for this id; null is returned
        }

        return result;
    }
    
    public PropSheet getPropSheetForHandle(Handle handle) {
        // Read access is checked only for a found sheet. A missing handle returns null without a
        // check.
        PropSheet result = restore(handle);
        
        if (result != null) {
            assertReadAccess(result);
        }
        
        return result;
    }

    public PropSheet getPropSheetForHandleNoSecurity(Handle handle) {
        PropSheet result = null;

        // The current user is saved so the finally block can restore it even if the restore or the
        // read check throws.
        SecurityUser user = UserLookup.getUser();

        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            result = getPropSheetForHandle(handle);
        }
        finally {
            UserLookup.setUser(user);
        }

        return result;
    }
    
    public List<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef) {
        Criteria criteria = getDBSession().createCriteria(PropSheet.class);
        
        criteria.add(Restrictions.eq("propSheetDef", propSheetDef));
        
        return criteria.list();
    }
    
    public List<PropSheet> getPropSheetsForTemplate(PropSheet templatePropSheet) {
        Criteria criteria = getDBSession().createCriteria(PropSheet.class);
        Handle handle = new Handle(templatePropSheet);
        
        // Sheets reference their template by a stored handle string, so matching compares against
        // the string form of the template's handle.
        criteria.add(Restrictions.eq("templateHandleString", handle.toString()));

        return criteria.list();
    }
    
    public List<PropSheet> getPropSheetsForPaths(List<String> paths) {
        return restoreLatestWithPaths(paths);
    }
    
    public List<PropSheet> getPropSheetsForHandles(List<Handle> handles) {
        return restoreWithHandles(handles);
    }
    
    @Override
    public Map<Handle, PropSheet> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        return super.restoreWithHandlesIntoMap(handles);
    }
    
    public void deletePropSheet(PropSheet propSheet) {
        // Versioned sheets are marked deleted in their persistence data rather than removed.
        // Non-versioned sheets are deleted from the DB session.
        if (propSheet.isVersioned()) {
            propSheet.getPersistenceData().setDeleted(true);
        }
        else{
            getDBSession().delete(propSheet);
        }
    }
    
    // Security follows
    //
    
    private void assertReadAccess(PropSheet propSheet) {
        // Delegates the read check to the registry's interceptors, which decide whether the read
        // may proceed.
        InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(propSheet);
    }
}
