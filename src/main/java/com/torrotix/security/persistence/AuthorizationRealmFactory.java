/*
 * Creates, lists and retires authorization realms. Retiring is a soft delete that first scans
 * every live authentication realm through the injected AuthenticationRealmFactory and refuses if
 * any still maps to this realm. It then deletes the realm's property rows and stamps its
 * ghosted_date with a native update. deleteAuthorizationRealm adds a delete audit entry after
 * that, and createAuthorizationRealm writes a create audit entry after saving. Name lookups and
 * the listing see only realms whose ghostedDate is 0.
 */
package com.torrotix.security.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

/**
 * Provides persistence for authorization realms.
 * 
 */
public class AuthorizationRealmFactory 
extends BaseFactory {
    
    /**
     * Needed only by ghostAuthorizationRealm, to find authentication realms still mapped to a
     * realm.
     */
    private final AuthenticationRealmFactory authenticationRealmFactory;
    
    public AuthorizationRealmFactory(AuthenticationRealmFactory authenticationRealmFactory) {
        this.authenticationRealmFactory = Objects.requireNonNull(authenticationRealmFactory);
    }
    
    public boolean authorizationRealmExists(String name) {
        boolean result = false;
        
        // Delegates to the name lookup, so it needs manage-security rights and ignores ghosted
        // realms.
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        
        if (authorizationRealm != null) {
            result = true;
        }
        
        return result;
    }

    /**
     * Same as authorizationRealmExists(); only non-ghosted realms are matched.
     * 
     * @param name
     * @return boolean
     */
    public boolean authorizationRealmExistsUnghosted(String name) {
        boolean result = false;
        
        // Runs the same lookup as authorizationRealmExists, so both methods give the same answer
        // for the same data.
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        
        if (authorizationRealm != null) {
            result = true;
        }
        
        return result;
    }
        
    /**
     * Creates a new AuthorizationRealm - this ensures that the new
     * realm will be unique in the system
     * 
     * @param name -  a name that is unique to this realm
     * @param moduleName - an identifier of the module to use
     * @return AuthorizationRealm
     */
    public AuthorizationRealm createAuthorizationRealm(String name, String moduleName) 
        throws AirSecurityException {

        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        if (moduleName == null) {
            throw new NullPointerException("Module name is required.");
        }
        
        // make sure the name is unique before creating the realm
        if (this.authorizationRealmExistsUnghosted(name)) {
            throw new AirSecurityException("AuthorizationRealm '%s' " + 
                        "already exists", name); 
        }
        
        // Reaching here means the caller passed the manage-security assertion in the name lookup
        // and no live realm uses the name; the name of a ghosted realm may be reused.
        AuthorizationRealm authorizationRealm = 
            new AuthorizationRealm(name, moduleName);
        
        // save to the database
        getSession().save(authorizationRealm);
        
        // Written only after save returns, so a failed save leaves no audit record.
        SecurityAuditHelper.saveCreateAuditEntry("Success", AuthorizationRealm.class, 
                name, authorizationRealm.getId());
        
        return authorizationRealm;
    }
        
    /**
     * Ghosts an authorization realm and records a delete audit entry.
     * 
     * @param realm
     */
    public void deleteAuthorizationRealm(AuthorizationRealm realm) throws AirSecurityException {
        // Ghosting runs first; if the realm is still mapped it throws, and no audit entry is
        // written.
        ghostAuthorizationRealm(realm);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", AuthorizationRealm.class,
                realm.getName(), realm.getId());
    }

    /**
     * Gets all non-ghosted authorization realms currently preset in the system.
     * 
     * @return List collection of AuthorizationRealms
     */
    @SuppressWarnings("unchecked")
    public List<AuthorizationRealm> getAllAuthorizationRealms() {
        // Ordered by name; DISTINCT_ROOT_ENTITY drops duplicate roots that joined collections in
        // the mapping can produce.
        Criteria c = this.getSession().createCriteria(AuthorizationRealm.class).
                addOrder(Order.asc("name")).
                add(Restrictions.eq("ghostedDate", 0L)).setResultTransformer(
                        CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<AuthorizationRealm> result = c.list();
        
        return result;
    }

    /**
     * Gets an AuthorizationRealm found with given ID
     * 
     * @param id of realm
     * @return the AuthorizationRealm found
     */
    public AuthorizationRealm getAuthorizationRealmById(String id) {
        SecurityHelper security = new SecurityHelper();
        // Asserted before the null check; ghosted realms are still returned by this primary-key
        // lookup.
        security.assertCurrentUserCanManageSecurity();
        
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        AuthorizationRealm realm = this.getSession().get(AuthorizationRealm.class, id);
        
        return realm;
        
    }

    /**
     * Gets an AuthorizationRealm found with given name
     * 
     * @param name
     * @return the AuthorizationRealm found
     */
    public AuthorizationRealm getAuthorizationRealmByName(String name) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        Criteria c = this.getSession().createCriteria(AuthorizationRealm.class);
        c.add(Restrictions.eq("name", name));
        c.add(Restrictions.eq("ghostedDate", 0L));
        // setMaxResults(1) keeps uniqueResult from failing when two live realms share a name.
        c.setMaxResults(1);
        
        return (AuthorizationRealm)c.uniqueResult();
    }
    
    /**
     * Ghosts an authorization realm and deletes its properties. Fails if the
     * realm is still mapped to any authentication realm.
     * 
     * @param realm
     */
    public void ghostAuthorizationRealm(AuthorizationRealm realm) throws AirSecurityException {
        
        List<AuthenticationRealm> authcRealms = 
            this.authenticationRealmFactory.getAllAuthenticationRealms();
        
        List<String> mappedRealms = new ArrayList<String>();
        for (AuthenticationRealm authcRealm : authcRealms) {
            // contains depends on AuthorizationRealm equality. For example, if live realms A and B
            // both map this one, the message ends with "A, B".
            if (authcRealm.getAuthorizationRealms().contains(realm)) {
                mappedRealms.add(authcRealm.getName());
            }
        }
        // The check fails before any change, so a refused delete leaves the properties and the
        // ghosted date untouched.
        if (!mappedRealms.isEmpty()) {
            throw new TranslatableException(
                "The authorization realm " + realm.getName() + " cannot be "
                + "deleted. It is currently mapped to one or more "  
                + "authentication realms. Remove the mappings and attempt "
                + "deletion again. Mapped authentication realms: " + StringUtils.join(mappedRealms, ", "));
        }
        
        // delete the properties for the authorization realm
        Query<?> deleteQuery = getSession().createQuery(
            "delete from AuthorizationRealmProperty arp" +
            " where arp.id.realm = :realm");
        // The bulk HQL delete does not remove property objects already loaded in the session.
        deleteQuery.setParameter("realm", realm);
        deleteQuery.executeUpdate();

        // set the ghosted date
        long ghostedDate = System.currentTimeMillis();
        // Native SQL writes the column directly, and the setter mirrors the timestamp on the
        // in-memory object so callers holding it see the realm as ghosted.
        updateAuthorizationRealmGhosted(realm.getId(), ghostedDate);
        realm.setGhostedDate(ghostedDate);
    }

    
    /**
     * Sets the ghosted date column value.  Return true if the update succeeded.
     * 
     * @param realmId
     * @param ghostedDate
     * @return boolean
     */
    private boolean updateAuthorizationRealmGhosted(String realmId, long ghostedDate) {
        NativeQuery<?> query = getSession().createNativeQuery(
            "update {h-schema}sec_authorization_realm" +
            " set ghosted_date = :ghostedDate" +
            " where id = :id");
        
        query.setParameter("ghostedDate", ghostedDate);
        // The id is bound explicitly as a string type; true means exactly one row changed.
        query.setParameter("id", realmId, StringType.INSTANCE);
        
        return query.executeUpdate() == 1;
    }
}
