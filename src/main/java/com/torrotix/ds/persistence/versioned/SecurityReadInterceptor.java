/*
 * Checks read access whenever a versioned persistent is loaded. Secured objects assert read on
 * themselves. Property sheets and their definitions are traced to the SecuredHandle of their
 * owner, with the path resolved as the system user, and checked through a SecuredHandleHelper
 * whose rule depends on the owner's type. Collaborators can be injected, and null selects the
 * shared default for each.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.ReadInterceptor;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.NoSuchEntityException;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

public class SecurityReadInterceptor implements ReadInterceptor {
    private final VCPathHelper pathHelper;
    private final SecuredHandleHelperFactory securedHandleHelperFactory;
    private final SecuredHandleFactoryPathActionFactory securedHandleFactoryPathActionFactory;
    private final ComponentFactory componentFactory;
    private final ApplicationFactory applicationFactory;
    private final UserLookupWrapper userLookupWrapper;

    /**
     * Uses default collaborators for everything.
     */
    public SecurityReadInterceptor() {
        this(null, null, null, null, null, null);
    }

    /**
     * Each null argument is replaced by its default, so callers may override only some
     * collaborators.
     */
    SecurityReadInterceptor(VCPathHelper pathHelper, SecuredHandleHelperFactory securedHandleHelperFactory,
            SecuredHandleFactoryPathActionFactory securedHandleFactoryPathActionFactory,
            ComponentFactory componentFactory, ApplicationFactory applicationFactory,
            UserLookupWrapper userLookupWrapper) {
        super();
        if (pathHelper == null) {
            pathHelper = VCPathHelper.getInstance();
        }
        if (securedHandleHelperFactory == null) {
            securedHandleHelperFactory = new SecuredHandleHelperFactory();
        }
        if (securedHandleFactoryPathActionFactory == null) {
            securedHandleFactoryPathActionFactory = new SecuredHandleFactoryPathActionFactory();
        }
        if (componentFactory == null) {
            componentFactory = FactoryLookup.getComponentFactory();
        }
        if (applicationFactory == null) {
            applicationFactory = FactoryLookup.getApplicationFactory();
        }
        if (userLookupWrapper == null) {
            userLookupWrapper = UserLookupWrapper.INSTANCE;
        }
        
        this.pathHelper = pathHelper;
        this.securedHandleHelperFactory = securedHandleHelperFactory;
        this.securedHandleFactoryPathActionFactory = securedHandleFactoryPathActionFactory;
        this.componentFactory = componentFactory;
        this.applicationFactory = applicationFactory; 
        this.userLookupWrapper = userLookupWrapper;
    }

    @Override
    public void interceptRead(Persistent p) {
        if (p instanceof UDSecured) {
            UDSecured secured = (UDSecured)p;
            secured.assertRead();
        }
        
        // A property sheet that is also UDSecured gets both this check and the read check above.
        if (p instanceof PropSheet || p instanceof PropSheetDef) {
            SecuredHandle handle = getSecuredHandleAsAdmin(p);
            if(handle != null) {
                try {
                    SecuredHandleHelper helper = securedHandleHelperFactory.create(handle);
                    
                    // For executable owners, execute permission alone lets the user read their
                    // sheets; read is asserted only when execute is missing.
                    if(handle.isInstanceOf(SecuredExecutableAbstractEntity.class)) {
                        if(!helper.hasExecute()) {
                            helper.assertRead();
                        }
                    }
                    else if (handle.isInstanceOf(ComponentTemplate.class)) {
                        // A component template's sheets are readable with read on the template
                        // itself or when the component factory's check for this template id
                        // returns true.
                        if(!helper.hasRead() && !doesUserHaveReadAccessToComponentsForTemplate(handle)) {
                            helper.assertRead();
                        }
                    }
                    else if (handle.isInstanceOf(ApplicationTemplate.class)) {
                        if(!helper.hasRead() && !doesUserHaveReadAccessToApplicationForTemplate(handle)) {
                            helper.assertRead();
                        }
                    }
                    else {
                        // Owners of any other type need plain read.
                        helper.assertRead();
                    }
   
                } catch(NoSuchEntityException e) {
                    // The missing-entity failure is rethrown with the record's persistence data
                    // for context.
                    throw new RuntimeException(String.format(
                            "persistent record security check failed: record=%s: %s", p.getPersistenceData(), e.getMessage()), e);
                }
            }
        }
        
    }
    
    private boolean doesUserHaveReadAccessToComponentsForTemplate(final SecuredHandle handle) {
        // The handle id is parsed as a UUID before it is passed to the factory check.
        final UUID id = UUIDUtil.fromString(handle.getId());
        return this.componentFactory.doesUserHaveReadAccessToComponentsForTemplate(id);
    }
    
    private boolean doesUserHaveReadAccessToApplicationForTemplate(final SecuredHandle handle) {
        final UUID id = UUIDUtil.fromString(handle.getId());
        return this.applicationFactory.userHasReadAccessToApplicationForTemplate(id);
    }
    
    /**
     * Resolves the owner handle while the system user is active, then restores the previous user
     * in finally whether or not resolution throws; the handle may be null when the path has no
     * secured owner.
     */
    private SecuredHandle getSecuredHandleAsAdmin(Persistent p) {
        SecuredHandleFactoryPathAction action = securedHandleFactoryPathActionFactory.create();
        SecurityUser currentUser = userLookupWrapper.getUser();
        try {
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            
            pathHelper.applyActionToPersistent(p, action);
        }
        finally {
            userLookupWrapper.setUser(currentUser);
        }
        return action.getHandle();
    }
}
