/*
 * Looks up and creates config templates through the versioned repository session. It builds the
 * same components/<componentId>/configTemplates/<name> paths that ConfigTemplate sets when
 * constructed. Creation checks the component permission, constructs the template, then hands it to
 * the session.
 */
package com.torrotix.ds.subsys.deploy.config.config_template;

import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;

/**
 * Factory for ConfigTemplate object access.
 */
public class ConfigTemplateFactory
    extends VCFactory {
    public ConfigTemplateFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Get a configuration template that is stored in the repo.
     */
    public ConfigTemplate getConfigTemplate(Component component,
                                            String name) {
        // Passes -1 as the version, whereas the overload below passes the caller's version.
        return (ConfigTemplate) getSession().restore(
            new Handle("components/" + component.getId() + "/configTemplates/" + name, -1));
    }

    /**
     * Get a configuration template that is stored in the repo.
     */
    public ConfigTemplate getConfigTemplate(Component component,
                                            String name,
                                            Integer version) {
        // version is passed straight into the Handle with no check.
        return (ConfigTemplate) getSession().restore(
            new Handle("components/" + component.getId() + "/configTemplates/" + name, version));
    }

    /**
     * Get all configuration templates for the given component.
     */
    public List<ConfigTemplate> getConfigTemplatesForComponent(Component component) {
        // Restores every ConfigTemplate found under the component's configTemplates folder.
        return getSession().restoreAllInPath(ConfigTemplate.class, "components/" + component.getId() + "/configTemplates");
    }

    /**
     * Create and store a configuration template.
     */
    public ConfigTemplate createConfigTemplate(Component component,
                                               String name,
                                               String data) {
        // The permission is checked before construction, so name validation in the constructor
        // only runs for callers allowed to manage templates.
        component.assertAction("Manage Configuration Templates");

        ConfigTemplate result = new ConfigTemplate(component, name, data);
        // The new object is passed to saveOrUpdate in the current session and returned.
        getSession().saveOrUpdate(result);
        return result;

    }
}
