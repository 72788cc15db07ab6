/*
 * Collects every property sheet that depends on a given property sheet definition. For a versioned
 * definition, the definition's stored path is resolved to a component, component template,
 * application template and environment template. Each owner that is found tests the path against
 * its own patterns, and the matching pattern decides which dependent sheets are gathered. An
 * unversioned definition is treated as belonging to a resource role, so the role sheets of every
 * resource with that role are gathered instead. All branches feed one HashSet, so duplicate sheets
 * collapse according to PropSheet's own equality. The entity factories are looked up once per
 * instance, while the deploy runtime factory is looked up on each use.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class PropSheetLookup {

    /**
     * These factories are fetched once, when the lookup is constructed, and every helper below
     * shares them.
     */
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
    private final ApplicationFactory applicationFactory = FactoryLookup.getApplicationFactory();
    private final EnvironmentFactory environmentFactory = FactoryLookup.getEnvironmentFactory();
    private final VCPathHelper vcPathHelper = VCPathHelper.getInstance();

    /**
     * Returns an empty set when no owner is found or no pattern matches. For example, a path that
     * matches the component version definition pattern, with a non-null component, yields the
     * component property sheet of each version of that component.
     */
    public Set<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        if (propSheetDef.isVersioned()) {
            String path = propSheetDef.getPersistenceData().getPath();

            // The four lookups are independent of each other. When more than one is non-null, each
            // branch below runs and their sheets are unioned into the same result.
            Component component = vcPathHelper.getComponentForPath(path);
            ComponentTemplate componentTemplate = vcPathHelper.getComponentTemplateForPath(path);
            ApplicationTemplate appTemplate = vcPathHelper.getApplicationTemplateForPath(path);
            EnvironmentTemplate envTemplate = vcPathHelper.getEnvironmentTemplateForPath(path);

            if (component != null) {
                Matcher compEnvPropSheetDefMatcher = VCPathHelper.COMPONENT_ENV_PROP_SHEET_DEF_PATTERN.matcher(path);
                Matcher compVerPropSheetDefMatcher = VCPathHelper.COMPONENT_VERSION_PROP_SHEET_DEF_PATTERN.matcher(path);

                // The environment pattern is tested first. Because of the else-if, a path matching
                // both patterns gathers only the environment sheets.
                if (compEnvPropSheetDefMatcher.matches()) {
                    result.addAll(getEnvPropSheetsForComponent(component));
                }
                else if (compVerPropSheetDefMatcher.matches()) {
                    result.addAll(getVerPropSheetsForComponent(component));
                }
            }
            if (componentTemplate != null) {
                Matcher compTemplateEnvPropSheetDefMatcher = VCPathHelper.COMPONENT_TEMPLATE_ENV_PROP_SHEET_DEF_PATTERN.matcher(path);
                Matcher compTemplatePropSheetDefMatcher = VCPathHelper.COMPONENT_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
                Matcher compTemplateResPropSheetDefMatcher = VCPathHelper.COMPONENT_TEMPLATE_RES_PROP_SHEET_DEF_PATTERN.matcher(path);

                // The precedence is environment, then component, then resource. At most one of
                // these three collections is added for a given path.
                if (compTemplateEnvPropSheetDefMatcher.matches()) {
                    result.addAll(getEnvPropSheetsForComponentTemplate(componentTemplate));
                }
                else if (compTemplatePropSheetDefMatcher.matches()) {
                    result.addAll(getComponentPropSheetsForComponentTemplate(componentTemplate));
                }
                else if (compTemplateResPropSheetDefMatcher.matches()) {
                    result.addAll(getResPropSheetsForComponentTemplate(componentTemplate));
                }
            }
            if (appTemplate != null) {
                Matcher appTemplatePropSheetDefMatcher = VCPathHelper.APPLICATION_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
                if (appTemplatePropSheetDefMatcher.matches()) {
                    result.addAll(getAppPropSheetsForAppTemplate(appTemplate));
                }
            }
            if (envTemplate != null) {
                Matcher envTemplatePropSheetDefMatcher = VCPathHelper.ENVIRONMENT_TEMPLATE_PROP_SHEET_DEF_PATTERN.matcher(path);
                if (envTemplatePropSheetDefMatcher.matches()) {
                    result.addAll(getEnvPropSheetsForEnvTemplate(envTemplate));
                }
            }
        }
        else {
            // An unversioned definition has dependents only when a resource role owns it.
            // Otherwise the result stays empty.
            addAllPropertySheetsForResWithRoleForPropSheetDef(propSheetDef, result);
        }

        return result;
    }

    /**
     * Adds into the caller's set instead of returning a new one, so the component-template
     * resource branch can reuse it for many components. If no role owns the definition, the set is
     * left unchanged. Resources whose role sheet is null are skipped.
     */
    private void addAllPropertySheetsForResWithRoleForPropSheetDef(PropSheetDef propSheetDef, Set<PropSheet> result) {
        ResourceRole resourceRole = resourceFactory.getResourceRoleForPropSheetDef(propSheetDef);
        if (resourceRole != null) {
            List<Resource> resourceList = resourceFactory.getResourcesWithRole(resourceRole);
            for (Resource resource : resourceList) {
                PropSheet resourceRoleSheet = resource.getPropertiesForRole();
                if (resourceRoleSheet != null) {
                    result.add(resourceRoleSheet);
                }
            }
        }
    }

    /**
     * Gathers the template property sheet of each application that
     * getApplicationsForLatestTemplate returns for this template.
     */
    private Set<PropSheet> getAppPropSheetsForAppTemplate(ApplicationTemplate appTemplate) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Application> applicationsUsingTemplate = applicationFactory.getApplicationsForLatestTemplate(appTemplate);
        for (Application application : applicationsUsingTemplate) {
            result.add(application.getTemplatePropSheet());
        }
        return result;
    }

    /**
     * Works the same way as the application case, gathering each returned environment's template
     * property sheet.
     */
    private Set<PropSheet> getEnvPropSheetsForEnvTemplate(EnvironmentTemplate envTemplate) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Environment> environmentsUsingTemplate = environmentFactory.getEnvironmentsForLatestTemplate(envTemplate);
        for (Environment env : environmentsUsingTemplate) {
            result.add(env.getTemplatePropSheet());
        }
        return result;
    }

    /**
     * Each component from the template is passed to getResPropSheetsForComponent. That method may
     * add nothing for a component, depending on the template version it records.
     */
    private Set<PropSheet> getResPropSheetsForComponentTemplate(ComponentTemplate compTemplate) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Component> componentsUsingTemplate = componentFactory.getComponentsForLatestTemplate(compTemplate);
        for (Component component : componentsUsingTemplate) {
            getResPropSheetsForComponent(result, component);
        }
        return result;
    }

    private void getResPropSheetsForComponent(Set<PropSheet> result, Component component) {
        // Both null and -1 take the branch, and any other number skips the component. For example,
        // version 3 adds nothing, while null adds the role sheets of resources that hold the
        // component's resource definition role.
        Integer version = component.getComponentTemplateVersion();
        if ((version == null) ||
                (version == -1)) {
            // Need to make sure the component is using the latest template.
            // Else the version is something else and it should not be set.
            addAllPropertySheetsForResWithRoleForPropSheetDef(component.getResourcePropSheetDef(), result);
        }
    }

    /**
     * Reuses the per-component environment lookup for every component built from the template.
     */
    private Set<PropSheet> getEnvPropSheetsForComponentTemplate(ComponentTemplate compTemplate) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Component> componentsUsingTemplate = componentFactory.getComponentsForLatestTemplate(compTemplate);
        for (Component component : componentsUsingTemplate) {
            result.addAll(this.getEnvPropSheetsForComponent(component));
        }
        return result;
    }

    private Set<PropSheet> getComponentPropSheetsForComponentTemplate(ComponentTemplate compTemplate) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Component> componentsUsingTemplate = componentFactory.getComponentsForLatestTemplate(compTemplate);
        for (Component component : componentsUsingTemplate) {
            result.add(component.getTemplatePropSheet());
        }
        return result;
    }

    /**
     * Walks every application that contains the component, and every environment of each such
     * application, adding that environment's sheet for this component. An application with no
     * environments contributes nothing.
     */
    private Set<PropSheet> getEnvPropSheetsForComponent(Component component) {
        Set<PropSheet> result = new HashSet<PropSheet>();
        List<Application> applications = applicationFactory.getAllApplicationsForComponent(component);
        for (Application application : applications) {
            for (Environment environment : application.getEnvironmentList()) {
                result.add(environment.getPropertiesForComponent(component));
            }
        }
        return result;
    }

    private Set<PropSheet> getVerPropSheetsForComponent(Component component) {
        Set<PropSheet> result = new HashSet<PropSheet>();

        for (Version version : component.getVersionList()) {
            // The setting is read again for each version inside the loop. When it is on, both
            // reference queries always run for that version, and a version referenced by either
            // kind of request is excluded. When it is off, every version's sheet is included.
            if (SystemConfiguration.getInstance().isEnforceDeployedVersionIntegrity()) {
                boolean refByCompProcReqs = getDeployRuntimeFactory().isVersionReferencedByComponentProcessRequests(version);
                boolean refByAppProcReqs = getDeployRuntimeFactory().isVersionReferencedByApplicationProcessRequests(version);
                if (!refByCompProcReqs &&
                        !refByAppProcReqs) {
                    // Only versions not referenced by any process request are included.
                    result.add(version.getComponentPropSheet());
                }
            }
            else {
                result.add(version.getComponentPropSheet());
            }
        }
        return result;
    }

    /**
     * Fetched from FactoryLookup on every call rather than held in a field like the other
     * factories.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
