/*
 * Provides the database queries for one concrete Plugin subtype. getPluginClass chooses the entity
 * class and createPlugin makes new instances. Almost every lookup adds ghostedDate = 0, so ghosted
 * versions stay invisible, and "latest" means the highest pluginVersion among live rows. Deletion
 * does not remove rows: it stamps the current time into ghostedDate, ghosts any resource roles
 * that no live plugin still uses, and writes an audit entry.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.agentcomm.proto.http.PluginInfo;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public abstract class PluginFactory<T extends Plugin>
extends DatabaseFactory {
    
    // **********************************************************************
    // * Methods
    // **********************************************************************

    protected PluginFactory(SecurityResourceFactory securityResourceFactory,
                            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }


    /**
     * Every Criteria query here uses this class. Its simple name also serves as the HQL entity
     * name in getLatestPluginInfos.
     */
    abstract public Class<T> getPluginClass();
    abstract public T createPlugin(String name, Long version);


    //**********************************************************************
    //* Properties
    //**********************************************************************
    protected DatabaseUtil dbUtil = new DatabaseUtil();
    
    
    //**********************************************************************
    //* Methods
    //**********************************************************************
    public T getPlugin(String id, Long version) {
    	// uniqueResult throws if more than one live row matches, so at most one unghosted row is
    	// expected for each id and version pair.
    	Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("pluginId", id));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginVersion", version));
        T result = (T) criteria.uniqueResult();
        // When nothing matches and the id contains the first segment in the code, every occurrence
        // of it is replaced by the second segment and the lookup runs once more. The rewritten id
        // no longer contains that segment, so the recursion stops after one level.
        if (result == null && id.indexOf(".air.") > -1) {
            String oldId = id.replace(".air.", ".anthill3.");
            result = getPlugin(oldId, version);
        }
        
        return result;
	}
	
	/**
	 * Matches on the display name through pluginNameCriteria, so two spellings of the name can
	 * match. Unlike getPlugin, it has no pluginId fallback.
	 */
	public T getPluginVersionForName(String name, Long version) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(pluginNameCriteria(name));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginVersion", version));
        T result = (T) criteria.uniqueResult();
        return result;
	}
	
	/**
	 * Sorting by version in descending order and keeping one row gives the highest live version.
	 * The result is null when the id has no live rows.
	 */
	public T getLatestPluginVersion(String id) {
	    Criteria criteria = getSession().createCriteria(getPluginClass());
	    criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginId", id));
	    criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        T result = (T) criteria.uniqueResult();
        return result;
	}

    /**
     * Runs the same query as getLatestPluginVersion but returns only the UUID, so the entity
     * itself is never loaded.
     */
    public UUID getLatestPluginVersionId(String id) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginId", id));
        criteria.setProjection(Projections.property("id"));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        return (UUID) criteria.uniqueResult();
    }

	/**
	 * Uses the max aggregate instead of sort-and-limit. With no live rows the aggregate yields
	 * null, so callers must check for null before unboxing.
	 */
	public Long getLatestPluginVersionVersion(String id) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginId", id));
        criteria.setProjection(Projections.max("pluginVersion"));
        return (Long) criteria.uniqueResult();
    }

    public T getPluginForId(UUID id) {
        return getEntityForId(getPluginClass(), id, getPluginClass().getSimpleName());
    }
	
	public T getPluginForName(String name) {
	    return (T) getUnghostedEntityForName(getPluginClass(), name);
	}
	
	/**
	 * Sorted by name, ignoring case. Every live version is included, so one pluginId can appear
	 * several times.
	 */
	public List<T> getAllPlugins() {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<T> result = criteria.list();
        return result;
    }
	
	public List<PluginInfo> getLatestPluginInfos() {
	    // The HQL refers to the entity by its simple class name, so the mapped entity name has to
	    // match it.
	    String entity = getPluginClass().getSimpleName();
	    // For each pluginId, keeps only the row whose version equals the highest version among
	    // that id's live rows that have a hash. Rows without a hash are excluded at both levels.
	    // Example: version 3 with a hash and version 4 without one give a PluginInfo for version
	    // 3.
	    String hql = "select "
	      + "  new com.torrotix.air.devilfish.agentcomm.proto.http.PluginInfo("
	      + "     t0.pluginId,"
	      + "     t0.pluginVersion,"
	      + "     t0.pluginHash"
	      + ") from " + entity + " t0 where "
	      + "  t0.ghostedDate = 0 "
	      + "  and t0.pluginHash is not null "
	      + "  and t0.pluginVersion = ("
	      + "     select max(t1.pluginVersion)"
	      + "     from " + entity + " t1"
	      + "     where"
	      + "       t1.ghostedDate = 0"
	      + "       and t1.pluginHash is not null"
	      + "       and t1.pluginId = t0.pluginId"
	      + "   )";
	    return getSession().createQuery(hql, PluginInfo.class).list();
	}
	
    /**
     * Works like getPluginVersionForName but without a version: it returns the highest live
     * version whose name matches.
     */
    public T getLatestPluginForName(String name) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(pluginNameCriteria(name));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        return (T) criteria.uniqueResult();
    }

    /**
     * Filters on the primary key, so at most one row can match, and the result is null if that row
     * is ghosted.
     */
    public T getLatestPluginForId(UUID id) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("id", id));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        return (T) criteria.uniqueResult();
    }

	
	public void deletePlugin(T plugin) {
	    // The permission check runs before any state is changed.
	    SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
	    
	    // The plugin and any resource roles ghosted with it share this one timestamp.
	    long ghostedDate = System.currentTimeMillis();
	    plugin.setGhostedDate(ghostedDate);
	    if (plugin instanceof AutomationPlugin) {
	        AutomationPlugin automationPlugin = ((AutomationPlugin)plugin);
	        deleteResourceRoles(automationPlugin, ghostedDate);
	    }
	    
	    // The audit detail combines name and release version, for example "Deploy (v. 1.2)". A
	    // null release version is printed as "null".
	    getAuditFactory().createAuditEntry(UserLookup.getUser(), 
	            "DELETE", "Delete Plugin", plugin.getClass().getSimpleName(), 
	            String.format("%s (v. %s)", plugin.getName(), plugin.getReleaseVersion()),
	            plugin.getId().toString(), "Success");
	}


    protected AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }

    protected Criterion pluginNameCriteria(String pluginName) {
        // A non-empty name that contains the phrase in the code, on a server where
        // SystemConfiguration reports the flag checked here, matches either the given name or that
        // name with the phrase replaced by the alternate word. In every other case, including a
        // null or empty name, only an exact match counts.
        if (StringUtils.isNotEmpty(pluginName) && pluginName.contains("TorroTix Deploy") && SystemConfiguration.getInstance().isHCLServer()) {
            String pluginNameHCL = pluginName.replace("TorroTix Deploy", "Launch");
            return Restrictions.or(Restrictions.eq("name", pluginName), Restrictions.eq("name", pluginNameHCL));
        }
        return Restrictions.eq("name", pluginName);
    }

	/**
	 * A role is ghosted only if every plugin linked to it is already ghosted. The plugin being
	 * deleted has just been stamped, so a role used only by that plugin is ghosted, while a role
	 * shared with a live plugin is kept. A role with an empty plugin list is also ghosted.
	 */
	private void deleteResourceRoles(AutomationPlugin automationPlugin, long ghostedDate) {
        List<ResourceRole> resourceRoles = automationPlugin.getResourceRoles();
        for (ResourceRole resourceRole : resourceRoles) {
            boolean canDelete = true;
            List<AutomationPlugin> plugins = resourceRole.getPlugins();
            for (Plugin pluginForResourceRole : plugins) {
                if (pluginForResourceRole.getGhostedDate() == 0) {
                    canDelete = false;
                    break;
                }
            }
            if (canDelete) {
                resourceRole.setGhostedDate(ghostedDate);
            }
        }
    }
}
