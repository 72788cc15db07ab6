/*
 * Stores and retires authentication realms, each tied to at least one authorization realm.
 * Creation rejects missing arguments and any name already used by a live realm, then saves the
 * realm and writes a create audit entry. Realms are never removed. ghostAuthenticationRealm ghosts
 * every user of the realm through the injected UserFactory, deletes the realm's property rows,
 * stamps ghosted_date with a native update and writes a delete audit entry. Queries treat a
 * ghostedDate of 0 as live, and most lookups first assert that the current user can manage
 * security.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

/**
 * Provides persistence for authentication realms.
 * 
 */
public class AuthenticationRealmFactory 
extends BaseFactory {

    private static final Logger log = Logger.getLogger(AuthenticationRealmFactory.class);

    /**
     * Used only when ghosting a realm, to find and ghost its users.
     */
    private final UserFactory userFactory;

    public AuthenticationRealmFactory(UserFactory userFactory) {
        // A null UserFactory fails here at construction rather than later during ghosting.
        this.userFactory = Objects.requireNonNull(userFactory);
    }
    
    public boolean authenticationRealmExists(String name) {
        boolean result = false;
        
        // Goes through the name lookup, so it needs manage-security rights and sees only live
        // realms; the name of a ghosted realm can be reused.
        AuthenticationRealm authenticationRealm = getAuthenticationRealmByName(name);
        
        if (authenticationRealm != null) {
            result = true;
        }
        
        return result;
    }

    /**
     * Creates a new AuthenticationRealm - this ensures that the new
     * realm will be unique in the system
     * 
     * @param name -  a name that is unique to this realm
     * @param moduleName - an identifier of the LoginModule to use
     * @param authorizationRealm - the authorization realm to associate to this
     * @return AuthenticationRealm
     * @throws AirSecurityException
     */
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName, 
            AuthorizationRealm authorizationRealm) throws AirSecurityException {
        // Null must be rejected here because a HashSet would accept it, and the size check in the
        // other overload would then pass.
        if (authorizationRealm == null) {
            throw new NullPointerException("AuthorizationRealm is required");
        }
        
        Set<AuthorizationRealm> authRealms = new HashSet<AuthorizationRealm>();
        authRealms.add(authorizationRealm);
        
        return createAuthenticationRealm(name, moduleName, authRealms);
    }

    /**
     * Creates a new AuthenticationRealm - this ensures that the new
     * realm will be unique in the system
     * 
     * @param name -  a name that is unique to this realm
     * @param moduleName - an identifier of the LoginModule to use
     * @param authRealms - authorization realms to associate to this 
     * @return AuthenticationRealm
     * @throws AirSecurityException
     */
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName, 
            Collection<AuthorizationRealm> authRealms) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required");
        }
        
        if (moduleName == null) {
            throw new NullPointerException("Module name is required");
        }
            
        // authentication realm must have at least one authorization realm
        if (authRealms == null || authRealms.size() == 0) {
            throw new NullPointerException("AuthorizationRealm is required");
        }
            
        // make sure the name is unique before creating the realm
        if (this.authenticationRealmExists(name)) {
            throw new AirSecurityException("AuthenticationRealm '%s' " + 
                    "already exists", name); 
        }
        
        // Reaching here means the caller passed the manage-security assertion inside
        // authenticationRealmExists.
        AuthenticationRealm realm = new AuthenticationRealm(name, moduleName, authRealms);

        // save
        getSession().save(realm);
        
        // Runs only after save returns, so any failure above leaves no audit entry.
        SecurityAuditHelper.saveCreateAuditEntry("Success", AuthenticationRealm.class, 
                name, realm.getId());
        
        return realm;
    }

    /**
     * Gets all non-ghosted authentication realms currently preset in the system.
     * 
     * @return List collection of AuthenticationRealms
     */
    public List<AuthenticationRealm> getAllAuthenticationRealms() {
        // Returns only live realms, in ascending sortOrder;
        // getAuthenticationRealmsWithLoginEnabled keeps this order.
        Criteria c = this.getSession().createCriteria(AuthenticationRealm.class).
        add(Restrictions.eq("ghostedDate", 0L)).addOrder(Order.asc("sortOrder"));
        
        List<AuthenticationRealm> result = c.list();
        
        return result;
    }
    
    /**
     * Gets an AuthenticationRealm found with given ID
     * 
     * @param id of realm
     * @return the AuthenticationRealm found
     */
    public AuthenticationRealm getAuthenticationRealmById(String id) {
        SecurityHelper security = new SecurityHelper();
        // The permission check runs before the null check, so an unauthorized caller gets the
        // security failure even for a null id; ghosted realms are returned by this primary-key
        // lookup.
        security.assertCurrentUserCanManageSecurity();
        
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        AuthenticationRealm realm = this.getSession().get(AuthenticationRealm.class, id);
        
        return realm;
    }

    /**
     * Gets an AuthenticationRealm found with given ID without doing any 
     * security checking.  USE WITH CAUTION.
     * 
     * @param id of realm
     * @return the AuthenticationRealm found
     */
    public AuthenticationRealm getAuthenticationRealmByIdWithoutSecurity(String id) {
        
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        // Same primary-key lookup as getAuthenticationRealmById, including ghosted realms, but
        // with no permission assertion.
        AuthenticationRealm realm = this.getSession().get(AuthenticationRealm.class, id);
        
        return realm;
    }

    /**
     * Gets an AuthenticationRealm found with given name
     * 
     * @param name
     * @return the AuthenticationRealm found
     */
    public AuthenticationRealm getAuthenticationRealmByName(String name) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        Criteria c = this.getSession().createCriteria(AuthenticationRealm.class);
        c.add(Restrictions.eq("ghostedDate", 0L));        
        c.add(Restrictions.eq("name", name));
        // setMaxResults(1) keeps uniqueResult from throwing if two live realms share a name.
        c.setMaxResults(1);
        
        return (AuthenticationRealm)c.uniqueResult();
    }

    /**
     * Gets AuthenticationRealm entries with given login module class name
     * 
     * @param loginModule
     * @return the List of AuthenticationRealm entries for a login module class
     */
    public List<AuthenticationRealm> getAuthenticationRealmsByLoginModule(String loginModule) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        if (loginModule == null) {
            throw new NullPointerException("loginModule is required.");
        }
        Criteria c = this.getSession().createCriteria(AuthenticationRealm.class);
        c.add(Restrictions.eq("ghostedDate", 0L));
        // Matches the stored login module class name exactly; an empty list means no live realm
        // uses that module.
        c.add(Restrictions.eq("loginModuleClassName", loginModule));
        
        List<AuthenticationRealm> result = c.list();
        
        return result;
    }

    /**
     * Deletes an authentication realm and associated properties.
     * 
     * @param realm
     */
    public void ghostAuthenticationRealm(AuthenticationRealm realm)
            throws AirSecurityException {
        
        // ghost all users using the authentication realm
        List<SecurityUser> realmUsers = 
            this.userFactory.getAllUsersInRealm(realm);

        // Users already ghosted are skipped, so running this again on a partly ghosted realm does
        // not ghost them twice.
        for (SecurityUser u : realmUsers) {
            if (!u.isGhosted()) {
                this.userFactory.ghostUser(u);
                log.trace("SecurityUser deleted: " + u.getName());
            }
        }

        // delete the properties for the authentication realm
        Query<?> deleteQuery = getSession().createQuery(
            "delete from AuthenticationRealmProperty arp" +
            " where arp.id.realm = :realm");
        // The bulk HQL delete bypasses the session, so property objects already loaded in it stay
        // in memory.
        deleteQuery.setParameter("realm", realm);
        deleteQuery.executeUpdate();

        // set the ghosted date
        long ghostedDate = System.currentTimeMillis();
        // The native update writes the column directly, and the setter mirrors the same timestamp
        // on the in-memory realm, so holders of this object see it as ghosted.
        updateAuthenticationRealmGhosted(realm.getId(), ghostedDate);
        realm.setGhostedDate(ghostedDate);
        
        // save audit
        SecurityAuditHelper.saveDeleteAuditEntry("Success", 
            AuthenticationRealm.class, 
            realm.getName(), 
            realm.getId());
    }
        
    /**
     * Gets a list of authentication realms that have login enabled.
     * 
     * @return - a list of authentication realms that have login enabled.
     */
    public List<AuthenticationRealm> getAuthenticationRealmsWithLoginEnabled() {
        // Filters in memory after loading every live realm, keeping the sortOrder order.
        return getAllAuthenticationRealms().stream().filter(AuthenticationRealm::isLoginEnabled)
                .collect(Collectors.toList());
    }

    /**
     * Sets the ghosted date column value.  Return true if the update succeeded.
     * 
     * @param realmId
     * @param ghostedDate
     * @return boolean
     */
    private boolean updateAuthenticationRealmGhosted(String realmId, long ghostedDate) {
        // Hibernate replaces {h-schema} with the configured default schema before running the SQL.
        NativeQuery<?> query = getSession().createNativeQuery(
            "update {h-schema}sec_authentication_realm" +
            " set ghosted_date = :ghostedDate" +
            " where id = :id");
        
        query.setParameter("ghostedDate", ghostedDate);
        // The id is bound explicitly as a string type. The method returns true only when exactly
        // one row changed, so an unknown id gives false.
        query.setParameter("id", realmId, StringType.INSTANCE);
        
        boolean result = query.executeUpdate() == 1;
        
        return result;
    }
}
