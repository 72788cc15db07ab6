/*
 * When a nested sheet becomes dirty, marks its owning template dirty too: a component template, an
 * application template, or an environment template inside an application template. The owner is
 * found by splitting the versioned path on '/', reading UUIDs at fixed positions and loading the
 * template through its factory. These lookups run with the current user temporarily replaced by
 * the system user, and the original user is restored in a finally block.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

public class ParentChildDirtyInterceptor implements DirtyInterceptor {

    @Override
    public void interceptDirty(Persistent p) {
    	SecurityUser user = UserLookup.getUser();
    	// Swaps in the system user for the template lookups; the finally block puts the saved user
    	// back even if a lookup throws.
    	UserLookup.setUser(UserLookup.getSystemUser());
    	
        try {
            PersistenceData persistenceData = p.getPersistenceData();
            String path = persistenceData.getPath();

            if (path != null) {

                // mark the parent component template dirty when one of its child sheets is dirty
                String[] pathParts = path.split("/");
                // More than two parts means a child of the template, not the template itself.
                // "componentTemplates/<id>/props" splits into 3 parts and marks template <id>,
                // while "componentTemplates/<id>" has 2 parts and is skipped.
                if (path.startsWith("componentTemplates/") && pathParts.length > 2) {
                    UUID componentTemplateId = UUIDUtil.fromString(pathParts[1]);
                    ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForId(
                            componentTemplateId);
                    componentTemplate.getPersistenceData().setDirty(true);
                }

                // This runs for every non-null path, because the helper does its own prefix test.
                setApplicationTemplateDirty(path, pathParts);
            }
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    private void setApplicationTemplateDirty(String path, String[] pathParts) {
        if (path.startsWith("applicationTemplates/") && pathParts.length > 2) {
            // application template
            UUID applicationTemplateId = UUIDUtil.fromString(pathParts[1]);
            ApplicationTemplate appTemplate = getApplicationTemplateFactory().getApplicationTemplateById(
                    applicationTemplateId);
            if (appTemplate != null) {
                appTemplate.getPersistenceData().setDirty(true);
            }

            // environment template nested in the application template
            if (pathParts[2].equals("environmentTemplates") && pathParts.length > 4) {
                UUID environmentTemplateId = UUIDUtil.fromString(pathParts[3]);
                EnvironmentTemplate envTemplate = FactoryLookup.getEnvironmentTemplateFactory()
                        .getEnvironmentTemplateById(environmentTemplateId, true);
                if (envTemplate != null) {
                    envTemplate.getPersistenceData().setDirty(true);
                }
            }
        }
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
}
