/*
 * Persists and queries cloud connections through the Hibernate session. A connection counts as
 * live only while its ghostedDate is 0, and deleting one stamps the time there instead of removing
 * the row. createCloudConnection refuses a live duplicate with the same url and username before
 * saving. The list queries return only live connections, sorted by name without regard to case.
 * The two security-grid methods delegate to ghostable retrievers over the ds_cloud_connection
 * table.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class VirtualResourceFactory extends DatabaseFactory implements SecurableFactory {
    // strings used to map properties of offline POJO in securityGridFactory mapping
    public static final String CLOUD_URL = "cloudUrl";
    public static final String CLOUD_RESOURCE_ID = "patternId";
    public static final String CLOUD_ID = "cloudId";
    public static final String PATTERN_TYPE = "patternType";
    public static final String MODEL = "model";
    
    
    public enum PatternType {
        CLASSIC,
        NEXT
    }
    

    /**
     * Constructor.
     * @param securityResourceFactory
     * @param teamFactory
     */
    public VirtualResourceFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
       super(securityResourceFactory, teamFactory);
    }

    
    public CloudConnection createCloudConnection(String name, String url, String username, 
            String password, SecurityResource resource) throws GeneralSecurityException {
        // The duplicate check only looks at live connections, so a url and username pair can be
        // used again once its earlier connection has been ghosted.
        if (connectionExists(url, username)) {
            throw new TranslatableException("Cloud connection with username \"%s\" for url \"%s\" already exists",
                    username, url);
        }
        SecurityUser currentUser = UserLookup.getUser();
        if (currentUser == null) {
            currentUser = UserLookup.getSystemUser();
        }
        CloudConnection result = new CloudConnection(name, url, username, password, resource);
        // save makes the new object persistent in the current Hibernate session, and the row is
        // written when the session flushes or commits.
        getSession().save(result);
        return result;
    }
    
    
    public boolean connectionExists(String url, String username) {
        return getCloudConnectionForUrlAndUsername(url, username) != null;
    }
    
    
    public CloudConnection getCloudConnectionForUrlAndUsername(String url, String username) {
        Criteria criteria = getSession().createCriteria(CloudConnection.class); 
        criteria.add(Restrictions.eq("url", url));
        criteria.add(Restrictions.eq("username", username));
        // Ghosted connections carry a non-zero timestamp, so this filter limits the match to live
        // ones.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // uniqueResult returns null when nothing matches, which connectionExists turns into false,
        // and it throws if more than one live row matches.
        return (CloudConnection) criteria.uniqueResult();
    }
    

    public CloudConnection getCloudConnectionForId(UUID id) {
        return getEntityForId(CloudConnection.class, id, "cloud_connection");
    }
    
    
    public void deleteCloudConnection(CloudConnection connection) {
        // The action check runs first, so the ghost stamp is set only if that call returns
        // normally.
        connection.assertAction("Delete");
        // The current epoch milliseconds are non-zero, so every query in this class that requires
        // ghostedDate 0 stops returning the connection; no save call is made here.
        connection.setGhostedDate(new Date().getTime());
    }
  
    
    public List<CloudConnection> getAllCloudConnections() {
        List<CloudConnection> result = new ArrayList<>();

        Criteria criteria = generateCriteria(CloudConnection.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Case is ignored in the sort, so "alpha" comes before "Beta" even though an uppercase
        // letter sorts first by raw character code.
        criteria.addOrder(Order.asc("name").ignoreCase());

        List<CloudConnection> resources = criteria.list();
        // Copying into a new ArrayList gives the caller a list separate from the one the criteria
        // query returned.
        result.addAll(resources);

        return result;
    }
    
    
    public List<CloudConnection> getCloudConnectionsForUrl(String url) {
        List<CloudConnection> result = new ArrayList<>();
        
        Criteria criteria = generateCriteria(CloudConnection.class);
        // An exact url match; connections for the same url under different usernames are all
        // returned.
        criteria.add(Restrictions.eq("url", url));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        
        List<CloudConnection> resources = criteria.list();
        result.addAll(resources);

        return result;
    }
    
    
    /******************************************************
     * SecureFactory Methods
     *  
     ******************************************************/    
    
    /**
     * @see com.torrotix.ds.web.rest.security.SecurableFactory#getMappedSecurityResources(com.torrotix.security.rest.team.TeamParam)
     */
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // The retriever is built over the ds_cloud_connection table, the same one that backs the
        // unmapped lookup below.
        return new GhostableDBMappedSecurityResourceRetriever("ds_cloud_connection").retrieveMappedSecurityResources(teamParam);
    }
    
    
    /**
     * 
     * @see com.torrotix.ds.web.rest.security.SecurableFactory#getUnmappedSecurityResources(com.torrotix.security.rest.team.TeamParam, com.torrotix.security.rest.resourcerole.ResourceRoleParam, java.lang.String)
     */
    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_cloud_connection").retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
    
    
}
