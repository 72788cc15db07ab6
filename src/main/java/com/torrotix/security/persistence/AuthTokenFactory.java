/*
 * Creates, looks up and deletes authentication tokens through the Hibernate session supplied by
 * BaseFactory. Creation has two steps: createTransientAuthToken checks permissions and builds the
 * object, and persistTransientAuthToken saves it. A caller can therefore work with the token
 * before it reaches the database, while createAuthToken runs both steps in order. Most methods
 * first assert through SecurityHelper that the current user may manage security or is the token's
 * user. Where expiry is checked, the stored expiration is compared with
 * System.currentTimeMillis().
 */
package com.torrotix.security.persistence;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.token.VerbToUrl;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * Provides persistence for AuthToken classes.
 * 
 */
public class AuthTokenFactory 
    extends BaseFactory {

    /**
     * Used only to log hashing failures in getAuthTokenByToken.
     */
    private static final Logger log = Logger.getLogger(AuthTokenFactory.class);
    
    /**
     * Creates an authentication token
     * 
     * @param user - the user to create the token for
     * @param expiration - the expiration date of the token
     * @param description - the description of the token
     * @param host - the host that the token was issued from
     * @return a newly created, refreshed authentication token
     * @throws AirSecurityException
     */
    public AuthToken createAuthToken(SecurityUser user, long expiration, 
            String description, String sysUser, String host) 
            throws AirSecurityException {
        // Delegates with a null verb-to-URL collection, so the permission and system-user checks
        // all happen in the six-argument overload.
        return createAuthToken(user, expiration, description, sysUser, host, null);
    }
    
    /**
     * Creates an authentication token
     * 
     * @param user - the user to create the token for
     * @param expiration - the expiration date of the token
     * @param description - the description of the token
     * @return a newly created, refreshed authentication token
     */
    public AuthToken createAuthToken(SecurityUser user, long expiration, 
            String description, String sysUser, String host, Collection<VerbToUrl> verbToUrls) {
            
        // The token is built and checked before it is saved, and each step repeats the caller
        // permission check, so a denied caller fails before anything is written.
        AuthToken at = this.createTransientAuthToken(user, expiration, description, sysUser, host, verbToUrls);
        this.persistTransientAuthToken(at);
        
        return at;
    }

    /**
     * Creates an authentication token that is not yet persisted.  The caller is
     * responsible to call persistTransientAuthToken to save this to the 
     * database.
     * 
     * @param user - the user to create the token for
     * @param expiration - the expiration date of the token
     * @param description - the description of the token
     * @param host - the host that the token was issued from
     * @return a newly created, refreshed authentication token
     */
    public AuthToken createTransientAuthToken(SecurityUser user, long expiration, 
                String description, String sysUser, String host, Collection<VerbToUrl> verbToUrls) throws AirSecurityException {
        
        // Fails for any caller who neither manages security nor is this user, and it runs before
        // the system-user check.
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);

        // System users can never receive tokens; the test is by user id against
        // SecurityConfiguration.
        if (SecurityConfiguration.getInstance().isSystemUserId(user.getId())) {
            throw new AirSecurityException("Cannot create authentication tokens " +
                "for system users");
        }

        // create authentication token
        AuthToken at = null;
        try {
            // The constructor can fail with a crypto or a JSON error; both are wrapped in
            // AirSecurityException with the cause kept, so callers deal with one exception type.
            at = new AuthToken(user, expiration, description, sysUser, host, verbToUrls);
        }
        catch (GeneralSecurityException | JSONException e) {
            throw new AirSecurityException("Error creating auth token", e);
        }
        
        return at;
    }
    

    /**
     * Persists a transient auth token created by createTransientAuthToken.
     * 
     * @param token the transient token to persist
     */
    public void persistTransientAuthToken(AuthToken token) throws AirSecurityException {
        
        // Repeats the permission check because the token may reach this method without having gone
        // through createTransientAuthToken in the same call.
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(token.getUser());
        
        this.getSession().save(token);
    }
    
    /**
     * Delete an authentication token
     * 
     * @param t - the token to delete
     */
    public void deleteAuthToken(AuthToken t) throws AirSecurityException {

        // Only the token's user or a security manager may delete it.
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(t.getUser());
        
        this.getSession().delete(t);
    }

    /**
     * Delete an authentication token by token value.
     * 
     * @param tokenStr The token value that was generated.
     */
    public void deleteAuthTokenByToken(String tokenStr) throws AirSecurityException {
        
        // The lookup already runs the permission check when a token is found; an unknown token
        // value is silently ignored.
        AuthToken t = this.getAuthTokenByToken(tokenStr);
        if (t != null) {
            deleteAuthToken(t);
        }
    }
    
    /**
     * Deletes all auth tokens that are expired.
     * 
     */
    public void deleteExpiredAuthTokens() throws AirSecurityException {
        // One bulk HQL statement removes every token whose expiration is strictly before now,
        // without loading them, so AuthToken objects already in the session are not updated. A
        // token expiring in exactly the current millisecond survives.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        Query<?> deleteQuery = 
            getSession().createQuery("delete from AuthToken where expiration < :now");
        deleteQuery.setParameter("now", System.currentTimeMillis());
        deleteQuery.executeUpdate();
    }
    
    /**
     * Deletes a batch of auth tokens that are expired.
     * 
     * @return the number of auth tokens deleted
     */
    public int deleteExpiredAuthTokenBatch() throws AirSecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        // Caps each call at 1000 rows; a result below 1000 means every token expired at query time
        // was selected in this pass.
        final int batchSize = 1000;
        
        Query<String> idQuery = getSession().createQuery(
            "select id from AuthToken where expiration < :now order by id", 
            String.class);
        idQuery.setParameter("now", System.currentTimeMillis());
        idQuery.setMaxResults(batchSize);
        
        List<String> ids = idQuery.list();
        
        for (String id : ids) {
            // LockOptions.UPGRADE loads each row with a pessimistic write lock, so concurrent
            // cleanups block instead of racing. A row already gone comes back null and is skipped.
            AuthToken authToken = getSession().get(AuthToken.class, id, 
                LockOptions.UPGRADE);
            if (authToken != null) {
                getSession().delete(authToken);
            }
        }
        
        // Counts the ids selected rather than the rows deleted, so a row removed by another
        // session between the select and the lock is still counted.
        return ids.size();
    }

    /**
     * @return the list of all authentication tokens that exist for all users
     */
    @SuppressWarnings("unchecked")
    public List<AuthToken> getAllAuthTokens() throws AirSecurityException {
        
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        // DISTINCT_ROOT_ENTITY collapses duplicate AuthToken rows that joins in the mapping can
        // produce.
        Criteria c = this.getSession().createCriteria(AuthToken.class).
                setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<AuthToken> result = c.list();
        
        return result;
    }
    
    /**
     * Primary-key lookup where a null id throws before any query. A missing token returns null
     * with no permission check, while a found one throws if the caller may not see it.
     */
    public AuthToken getAuthTokenById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        AuthToken result = this.getSession().get(AuthToken.class, id);
        
        if (result != null) {
            SecurityUser user = result.getUser();
            new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);
        }
        
        return result;
    }
    
    public AuthToken getAuthTokenByToken(String tokenStr) {
        
        String tokenHash = null;
        try {
            // Tokens are found by the hash of the presented value, not by the value itself; if
            // hashing fails, the error is logged and null is returned instead of throwing.
            tokenHash = AuthToken.hash(tokenStr);
        }
        catch (GeneralSecurityException e) {
            log.error("Error retrieving auth token", e);
        }
        
        AuthToken result = null;
        if (tokenHash != null) {
        
            Criteria c = this.getSession().createCriteria(AuthToken.class);
            c.add(Restrictions.eq("hash", tokenHash));
            // setMaxResults(1) keeps uniqueResult from failing if two rows share a hash;
            // expiration is not checked, so an expired token is still returned.
            c.setMaxResults(1);
            
            result = (AuthToken)c.uniqueResult();
            
            if (result != null) {
                SecurityUser user = result.getUser();
                new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);
            }
        }
        
        return result;
    }
    
    /**
     * Returns a QueryResult page of AuthTokens as indicated by the table filter.
     * 
     * @param filter
     * @return QueryResult
     */
    public QueryResult<AuthToken> getAuthTokensByFilter(TableFilter filter) {
        
        // Paging, sorting and filtering all come from the TableFilter, applied through
        // HibernateTableFilter.
        HibernateTableFilter<AuthToken> hibFilter = new HibernateTableFilter<AuthToken>(filter,
                AuthToken.class);

        Criteria criteria = hibFilter.createCriteria();
        
        QueryResult<AuthToken> result = hibFilter.getResult(criteria);
        
        return result;
    }
    
    /**
     * Gets an unexpired authentication token for the given user and description. If more than one
     * token exists, it returns one of them. Returns null if none exist.
     * 
     * @param user the SecurityUser to retrieve the token for
     * @param description the token's description to retrieve
     * @return the AuthToken
     */
    public AuthToken getTokenForUserAndDescription(SecurityUser user, String description) {
        Criteria c = getSession().createCriteria(AuthToken.class);
        c.add(Restrictions.eq("user", user));
        c.add(Restrictions.eq("description", description));
        // Only tokens whose expiration is strictly after now match; with setMaxResults(1),
        // uniqueResult returns one of several matches instead of throwing.
        c.add(Restrictions.gt("expiration", System.currentTimeMillis()));
        c.setMaxResults(1);

        return (AuthToken) c.uniqueResult();
    }
}
