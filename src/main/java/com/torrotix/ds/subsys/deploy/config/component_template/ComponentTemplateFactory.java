/*
 * Stores component templates in versioned storage under componentTemplates/<id> and restores them
 * by id, version, commit or name; name lookups go through a TemplateRetriever given a UUID-shaped
 * path pattern. Each template owns property sheets and sheet definitions at fixed sub-paths of its
 * own path, and each getter looks them up through a Handle tied to the template's current commit.
 * When one is missing at that commit, the getter creates it and points every component that
 * follows the latest template version at the new object. It then marks the template dirty so the
 * change is committed along with it. Security lookups for templates are handed to the VC security
 * retrievers under the "Component Template" label.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Extends VCFactory for restore, restoreForCommit, restoreAllInPath, getCommits and the session,
 * and implements SecurableFactory so callers can list template security resources that are mapped
 * or unmapped for a team.
 */
public class ComponentTemplateFactory extends VCFactory implements
                                                        SecurableFactory {

    /** log **/
    private static final Logger log = Logger.getLogger(
                                                ComponentTemplateFactory.class);

    /**
     * Root of every template path: a template with id X lives at componentTemplates/X and its
     * sheets at componentTemplates/X/<name>, so the trailing slash is needed for those
     * concatenations.
     */
    private static final String COMPONENT_TEMPLATES_DIRECTORY =
                                            "componentTemplates/";
    /**
     * One underscore per character of a hyphenated UUID (8-4-4-4-12), giving a pattern with the
     * same shape as a template's own path; it is only handed to the TemplateRetriever for the name
     * lookups.
     */
    private static final String COMPONENT_TEMPLATES_WILDCARD_PATH =
                                            COMPONENT_TEMPLATES_DIRECTORY +
                                                        "________-____-____" +
                                                        "-____-____________";

    /**
     * Used only to find the components built from a template when a newly created sheet or
     * definition has to be linked to them.
     */
    private final ComponentFactory componentFactory;

    private final TemplateRetriever<ComponentTemplate> templateRetriever;

    public ComponentTemplateFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory, ComponentFactory componentFactory) {
        super(securityResourceFactory, teamFactory);
        this.componentFactory = componentFactory;
        // Built once over the shared VCUtil instance; both getComponentTemplateForName overloads
        // go through it.
        templateRetriever = new TemplateRetriever<ComponentTemplate>(
                VCUtil.getInstance());
    }

    /**
     * Builds the template from the given security resource and name, hands it to the session's
     * saveOrUpdate and returns that same instance.
     */
    public ComponentTemplate createComponentTemplate(String name, SecurityResource resource) {
        ComponentTemplate result = new ComponentTemplate(resource, name);
        getSession().saveOrUpdate(result);
        return result;
    }

    /**
     * The three id lookups build the same path; this one restores the latest state, the next takes
     * a version number and the third a commit number.
     */
    public ComponentTemplate getComponentTemplateForId(UUID id) {
        String path = COMPONENT_TEMPLATES_DIRECTORY + id.toString();
        return restore(ComponentTemplate.class, path);
    }

    public ComponentTemplate getComponentTemplateForId(UUID id, Integer version) {
        String path = COMPONENT_TEMPLATES_DIRECTORY + id.toString();
        return restore(ComponentTemplate.class, path, version);
    }

    public ComponentTemplate getComponentTemplateForIdAndCommit(UUID id, Long commit) {
        String path = COMPONENT_TEMPLATES_DIRECTORY + id.toString();
        return restoreForCommit(ComponentTemplate.class, path, commit);
    }

    /**
     * Restores every template under the templates directory and sorts them by ComponentTemplate's
     * natural order; copying into a new ArrayList gives the caller a list it owns and can sort.
     */
    public List<ComponentTemplate> getAllComponentTemplates() {
        List<ComponentTemplate> result = new ArrayList<ComponentTemplate>();
        result.addAll(restoreAllInPath(ComponentTemplate.class, "componentTemplates"));
        Collections.sort(result);
        return result;
    }

    /**
     * Filters the already sorted list, so active templates keep that order; an empty list comes
     * back when none is active.
     */
    public  List<ComponentTemplate> getAllActiveComponentTemplates() {
        List<ComponentTemplate> result = new ArrayList<ComponentTemplate>();
        for (ComponentTemplate componentTemplate : getAllComponentTemplates()) {
            if (componentTemplate.isActive()) {
                result.add(componentTemplate);
            }
        }
        return result;
    }

    /**
     * Scans the sorted list and returns the first template whose name equals the argument exactly,
     * or null when none does, so with duplicate names the earliest in sort order wins; every
     * template is restored on each call.
     */
    public ComponentTemplate restoreComponentTemplateForName(String name) {
        ComponentTemplate result = null;

        // FIXME: there should be a unique check for name!
        for (ComponentTemplate template : getAllComponentTemplates()) {
            if (template.getName().equals(name)) {
                result = template;
                break;
            }
        }

        return result;
    }

    /**
     * Latest template with this name, found through the TemplateRetriever; the overload below asks
     * for a specific version instead.
     */
    public ComponentTemplate getComponentTemplateForName(String name) {
        return templateRetriever.getLatestTemplateForName(
                                    COMPONENT_TEMPLATES_WILDCARD_PATH, name);
    }

    public ComponentTemplate getComponentTemplateForName(String name, Integer version) {
        return templateRetriever.getTemplateByNameAndVersion(
                                    COMPONENT_TEMPLATES_WILDCARD_PATH, name, version);
    }

    /**
     * Returns the template's property sheet as stored at the template's own commit, creating it on
     * first use. Example: if components A and B use the template, A with version -1 and B with
     * version 4, a newly created sheet becomes the template of A's custom sheet while B's sheet is
     * left as it was.
     */
    public PropSheet getPropSheetForTemplate(ComponentTemplate template) {
        long templateCommit = template.getPersistenceData().getCommit();
        String path = getPropSheetPath(template);
        Handle handle = new Handle(path, templateCommit);

        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();

        PropSheet result = factory.getPropSheetForHandle(handle);

        // Check to make sure the commit hasn't changed.
        if (result == null) {
            result = factory.createVersionedPropSheet(path, null, null);

            // Update all components that use this stuff.
            List<Component> components = componentFactory.getAllComponentsForTemplate(template);
            for (Component component : components) {
                Integer componentTemplateVersion = component.getComponentTemplateVersion();

                // -1 marks components that follow the latest template version
                if (componentTemplateVersion.intValue() == -1) {
                    PropSheet propSheet = component.getCustomPropSheet();
                    propSheet.setTemplate(result);
                }
            }

            // This allows the database commit to happen.
            template.getPersistenceData().setDirty(true);
        }

        return result;
    }

    /**
     * Same lookup-or-create flow as getPropSheetForTemplate, but for the property definition; the
     * new definition is set on each following component's template prop sheet rather than on its
     * custom sheet.
     */
    public PropSheetDef getPropSheetDefForTemplate(ComponentTemplate template) {
        long templateCommit = template.getPersistenceData().getCommit();
        String path = getPropSheetDefPath(template);
        Handle handle = new Handle(path, templateCommit);

        PropSheetDefFactory factory = PropSheetDefFactoryRegistry.getFactory();

        PropSheetDef result = factory.getPropSheetDefForHandle(handle);

        // Check to make sure the commit hasn't changed.
        if (result == null) {
            result = factory.createVersionedPropSheetDef(path, null, null);

            // Update all components that use this stuff.
            List<Component> components = componentFactory.getAllComponentsForTemplate(template);
            for (Component component : components) {
                Integer componentTemplateVersion = component.getComponentTemplateVersion();

                if (componentTemplateVersion.intValue() == -1) {
                    PropSheet propSheet = component.getTemplatePropSheet();
                    propSheet.setPropSheetDef(result);
                }
            }

            // This allows the database commit to happen.
            template.getPersistenceData().setDirty(true);
        }

        return result;
    }

    /**
     * If no sheet exists at this commit and the template has a source config plugin, a sheet typed
     * by that plugin's component definition is created and the template is marked dirty. With no
     * plugin the result stays null, and no component is ever relinked here.
     */
    public PropSheet getSourcePropertiesForTemplate(ComponentTemplate template) {
        long templateCommit = template.getPersistenceData().getCommit();
        String path = getSourcePropSheetPath(template);
        Handle handle = new Handle(path, templateCommit);

        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();

        PropSheet result = factory.getPropSheetForHandle(handle);

        // Check to make sure this isn't already created.
        if (result == null) {
            SourceConfigPlugin sourceConfigPlugin = template.getSourceConfigPlugin();
            if (sourceConfigPlugin != null) {
                PropSheetDef propSheetDef = sourceConfigPlugin.getComponentPropSheetDef();

                result = factory.createVersionedPropSheet(path, null, propSheetDef, null);

                // This allows the database commit to happen.
                template.getPersistenceData().setDirty(true);

                // XXX: should ask for confirmation or call update source config.
            }
        }

        return result;
    }

    /**
     * Environment and resource definitions share safelyRetrievePropSheetDef; each passes an
     * anonymous retriever whose call reads the matching definition off the component it was last
     * given.
     */
    public PropSheetDef getEnvPropSheetDefForTemplate(ComponentTemplate template) {
        String path = getEnvPropSheetDefPath(template);

        ComponentPropSheetDefRetriever retreiver = new ComponentPropSheetDefRetriever() {
            public PropSheetDef call() throws Exception {
                return getComponent().getEnvironmentPropSheetDef();
            }
        };

        return safelyRetrievePropSheetDef(template, path, retreiver);
    }

    public PropSheetDef getResourcePropSheetDefForTemplate(ComponentTemplate template) {
        String path = getResPropSheetDefPath(template);

        ComponentPropSheetDefRetriever retreiver = new ComponentPropSheetDefRetriever() {
            public PropSheetDef call() throws Exception {
                return getComponent().getResourcePropSheetDef();
            }
        };

        return safelyRetrievePropSheetDef(template, path, retreiver);
    }

    /**
     * Unlike the two definition getters above, a missing definition is only created when the
     * template's relative version equals its version count. Example: relative version 3 with a
     * version count of 5 returns null, and nothing is created. The retriever instance is reused
     * across components, so setComponent must precede each call.
     */
    private PropSheetDef safelyRetrievePropSheetDef(ComponentTemplate template, String path,
            ComponentPropSheetDefRetriever retreiver) {
        PropSheetDefFactory factory = PropSheetDefFactoryRegistry.getFactory();
        PersistenceData templatePersistData = template.getPersistenceData();
        long templateCommit = templatePersistData.getCommit();
        Handle handle = new Handle(path, templateCommit);

        PropSheetDef result = factory.getPropSheetDefForHandle(handle);

        // first, check if already restored and use if true
        // then if relative version is the same as version count
        if (result == null &&
                templatePersistData.getRelativeVersion() == templatePersistData.getVersionCount()) {
            result = factory.createVersionedPropSheetDef(path, null, null);

            // Update all components that use this stuff.
            List<Component> components = componentFactory.getAllComponentsForTemplate(template);
            for (Component component : components) {
                Integer componentTemplateVersion = component.getComponentTemplateVersion();

                if (componentTemplateVersion.intValue() == -1) {
                    // Must come before call, since the anonymous call reads getComponent().
                    retreiver.setComponent(component);
                    PropSheetDef resourcePropSheetDef = null;
                    try {
                        resourcePropSheetDef = retreiver.call();
                        resourcePropSheetDef.setTemplate(result);
                    }
                    catch (Exception e) {
                        log.error("Could not update resource prop sheet def for component",
                                e);
                    }
                }
            }

            // This allows the database commit to happen.
            template.getPersistenceData().setDirty(true);
        }

        return result;
    }

    /**
     * Each name below a template's directory holds one of its sheets; changing a name means data
     * already stored under the old path is no longer found.
     */
    private String getPropSheetPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/propSheet";
    }

    private String getPropSheetDefPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/propSheetDef";
    }

    private String getSourcePropSheetPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/sourceConfig";
    }

    /**
     * Public, unlike the three helpers above, so other code can build the environment and resource
     * definition paths.
     */
    public String getEnvPropSheetDefPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/envPropSheetDef";
    }

    public String getResPropSheetDefPath(ComponentTemplate componentTemplate) {
        return COMPONENT_TEMPLATES_DIRECTORY + componentTemplate.getId() + "/resPropSheetDef";
    }

    /**
     * Delegates to VCFactory's commit list for this template.
     */
    public List<Commit> getCommits(ComponentTemplate componentTemplate) {
        return super.getCommits(componentTemplate);
    }

    /**
     * Both security lookups delegate to VC retrievers keyed by the resource type name "Component
     * Template".
     */
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {
        return new VCMappedSecurityResourceRetriever("Component Template")
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
            ResourceRoleParam role, String nameFilterString) {
        return new VCUnmappedSecurityResourceRetriever("Component Template")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

}
