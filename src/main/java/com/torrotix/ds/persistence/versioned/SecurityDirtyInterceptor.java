/*
 * Enforces permissions when a versioned persistent that is not itself secured is changed. The path
 * is matched against VCPathHelper patterns, the owning secured object is resolved from the
 * persistent, and the action tied to each matching pattern is asserted on that owner. Every
 * pattern is tried, not just the first, so one path can need several actions. When no pattern sets
 * securityChecked, the owner's "Manage Properties" is required; denial comes out as an exception
 * from the assert calls.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import java.util.regex.Matcher;

public class SecurityDirtyInterceptor implements DirtyInterceptor {

    @Override
    public void interceptDirty(Persistent p) {
        // Persistents that are UDSecured themselves return at once, so only owned objects such as
        // property sheets and processes are checked here.
        if (p instanceof UDSecured) {
            return;
        }
        String path = p.getPersistenceData().getPath();
        if (path == null) {
            return;
        }
        // The system property sheet check runs before the owner is resolved, so it applies even
        // when no secured owner is found.
        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(path);
        if(matcher.matches()) {
            SecuritySchemaHelper.getInstance().assertAction("Manage System Properties");
        }
        
        UDSecured secured = VCPathHelper.getInstance().getSecuredFromPersistentPath(p);
        // A persistent with no secured owner gets no further check.
        if(secured == null) {
            return;
        }
        
        // falls back to "Manage Properties" when no specific path pattern matched
        boolean securityChecked = false;
        
        matcher = VCPathHelper.COMPONENT_PROP_SHEET.matcher(path);
        if (matcher.matches()) {
            // The casts rely on each pattern matching only paths whose owner has the cast type.
            Component component = (Component) secured;
            PropSheet pSheet = (PropSheet) p;
            PropSheet sourceConfigPropSheet = component.getSourceConfigPropSheet();
            PropSheet templatePropSheet = component.getTemplatePropSheet();
            // Only the component's source config and template sheets need "Edit Basic Settings";
            // other component sheets fall to "Manage Properties" unless another pattern matched.
            if (pSheet.equals(sourceConfigPropSheet) || pSheet.equals(templatePropSheet)) {
                secured.assertAction("Edit Basic Settings");
                securityChecked = true;
            }
        }

        matcher = VCPathHelper.APPLICATION_PROCESS.matcher(path);
        if (matcher.matches()) {
            Application application = (Application)secured;
            application.assertAction("Manage Processes");
            securityChecked = true;
        }

        matcher = VCPathHelper.APPLICATION_PROP_SHEET.matcher(path);
        if (matcher.matches()) {
            Application application = (Application)secured;
            PropSheet templatePropSheet = application.getTemplatePropSheet();
            if( templatePropSheet.equals( p ) ) {
                application.assertAction("Edit Basic Settings");
                securityChecked = true;
            }
        }

        matcher = VCPathHelper.APPLICATION_TEMPLATE_PROCESS.matcher(path);
        if (matcher.matches()) {
            ApplicationTemplate applicationTemplate = (ApplicationTemplate)secured;
            applicationTemplate.assertAction("Manage Processes");
            securityChecked = true;
        }

        matcher = VCPathHelper.COMPONENT_PROCESS.matcher(path);
        if (matcher.matches()) {
            Component component = (Component)secured;
            component.assertAction("Manage Processes");
            securityChecked = true;
        }
        
        matcher = VCPathHelper.DRAFT_COMPONENT_PROCESS.matcher(path);
        if (matcher.matches()) {
            Component component = (Component)secured;
            component.assertAction("Manage Processes");
            securityChecked = true;
        }
        
        matcher = VCPathHelper.COMPONENT_TEMPLATE_ENV_PROP_SHEET_DEF_PATTERN.matcher(path);
        if (matcher.matches()) {
            assertComponentTemplateManageProperties( secured );
            securityChecked = true;
        }

        matcher = VCPathHelper.COMPONENT_TEMPLATE_RES_PROP_SHEET_DEF_PATTERN.matcher(path);
        if (matcher.matches()) {
            assertComponentTemplateManageProperties( secured );
            securityChecked = true;
        }

        matcher = VCPathHelper.COMPONENT_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
        if (matcher.matches()) {
            assertComponentTemplateManageProperties( secured );
            securityChecked = true;
        }
        
        matcher = VCPathHelper.COMPONENT_TEMPLATE_PROCESS.matcher(path);
        if (matcher.matches()) {
            ComponentTemplate componentTemplate = (ComponentTemplate)secured;
            componentTemplate.assertAction("Manage Processes");
            securityChecked = true;
        }
        
        matcher = VCPathHelper.CONFIG_TEMPLATE.matcher(path);
        if (matcher.matches()) {
            Component component = (Component)secured;
            component.assertAction("Manage Configuration Templates");
            securityChecked = true;
        }
        
        matcher = VCPathHelper.ENVIRONMENT_APPROVAL_PROCESS.matcher(path);
        if (matcher.matches()) {
            Environment environment = (Environment)secured;
            environment.assertAction("Manage Approval Processes");
            securityChecked = true;
        }
        
        matcher = VCPathHelper.ENVIRONMENT_TEMPLATE_APPROVAL_PROCESS.matcher(path);
        if (matcher.matches()) {
            EnvironmentTemplate environmentTemplate = (EnvironmentTemplate)secured;
            environmentTemplate.assertAction("Manage Approval Processes");
            securityChecked = true;
        }
        
        // Version property sheets need read access on the component as well as "Manage Versions".
        matcher = VCPathHelper.VERSION_PROP_SHEET.matcher(path);
        if (matcher.matches()) {
            Component component = (Component) secured;
            component.assertRead();
            component.assertAction("Manage Versions");
            securityChecked = true;
        }
        
        // Fallback for any owned persistent that no specific pattern claimed.
        if (!securityChecked) {
            secured.assertAction("Manage Properties");
        }
    }

    /**
     * Component template property definitions need both read access and "Manage Properties" on the
     * template.
     */
    private void assertComponentTemplateManageProperties(
        UDSecured secured) {
        ComponentTemplate componentTemplate = (ComponentTemplate)secured;
        componentTemplate.assertRead();
        componentTemplate.assertAction( "Manage Properties" );
    }
}
