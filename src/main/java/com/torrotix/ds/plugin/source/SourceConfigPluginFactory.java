/*
 * Persists and looks up source-config plugins for the generic PluginFactory and lists the
 * components that use a given plugin. createPlugin saves a new SourceConfigPlugin, whose two
 * property sheets cascade with it. Loading a plugin file starts from
 * createSourceConfigPluginLoader.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.File;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class SourceConfigPluginFactory extends PluginFactory<SourceConfigPlugin> {

    public SourceConfigPluginFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    @Override
    public Class<SourceConfigPlugin> getPluginClass() {
        return SourceConfigPlugin.class;
    }

    @Override
    public SourceConfigPlugin createPlugin(String id, Long version) {
        SourceConfigPlugin result = new SourceConfigPlugin(id, version);
        // Saving the plugin also saves its two new property sheets through the ALL cascade on
        // those fields.
        getSession().save(result);
        return result;
    }

    public List<String> getAllComponentNamesForSourceConfig(SourceConfigPlugin plugin) {
        Criteria criteria = getSession().createCriteria(Component.class);
        // Only components whose ghostedDate equals 0 are listed, matched to the plugin by its
        // name.
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.add(Restrictions.eq("sourceConfigPluginName", plugin.getName()));
        // The projection returns just the name column, so the list holds Strings rather than
        // Component entities.
        criteria.setProjection(Projections.property("name"));
        List<String> result = criteria.list();
        return result;
    }

    /**
     * Creates a new SourceConfigPluginLoader to load the given source config plugin file
     */
    public SourceConfigPluginLoader createSourceConfigPluginLoader(File pluginFile) {
        return new SourceConfigPluginLoader(pluginFile);
    }
}
