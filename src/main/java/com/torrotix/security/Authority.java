/*
 * A per-thread permission checker that answers whether the current user may perform an action,
 * either in general, on a secured object or on a team. Each check first compares the current user
 * with the user the instance last saw and empties the cache when they differ. It then grants
 * access to users with all permissions and denies it to the NOBODY user, and otherwise answers
 * from the cache or from a factory lookup whose result it caches. Callers normally obtain the
 * instance through getInstance and can keep one instance, and its cache, across calls by binding
 * it to the thread.
 */
package com.torrotix.security;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.persistence.ActionFactory;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * 
 * Security check utility.
 * Thread bound. 
 * Caching.
 * Subject dependent. 
 */
public class Authority 
{
    private static final Logger log = Logger.getLogger(Authority.class);

    
    /**
     * This is one slot shared by all instances, holding the Authority bound to the current thread,
     * or null when none is bound.
     */
    private static ThreadLocal<Authority> threadBoundAuth = new ThreadLocal<Authority>();
    
    /**
     * When the thread has no bound instance, this returns a new Authority without binding it.
     * Repeated calls on an unbound thread therefore each start with an empty cache.
     */
    public static Authority getInstance() 
    {
        Authority result = threadBoundAuth.get();
        if (result == null) {
            result = new Authority();
        }
        
        return result;
    }
    
    public static void setInstance(Authority authority) 
    {
        threadBoundAuth.set(authority);
    }
    
    
    
    /**
     * This is the user whose answers the cache currently holds. It is set only by
     * flushCacheIfUserChanged.
     */
    private SecurityUser       user;
    private AuthorityCache  cache;
    
    
    protected Authority() 
    {
        this.user = null;
        this.cache = new AuthorityCache();
    }
    


    /**
     * Authority does not override equals, so this is an identity comparison with the thread's
     * bound instance.
     */
    public boolean isBound() 
    {
        return equals(threadBoundAuth.get());
    }
    
    /**
     * Binding an instance that is already bound only logs a warning. A different bound instance is
     * replaced after a warning.
     */
    public void bindThread() 
    {
        if (isBound()) {
            log.warn("This thread is already bound to this Authority");
        } else {
            Object that = threadBoundAuth.get();
            
            if (that != null) {
                log.warn("Supplanting previously bound Authority");
            }
            
            threadBoundAuth.set(this);
        }
    }
    
    /**
     * The slot is cleared only when this very instance is bound. Otherwise the existing binding,
     * including that of another Authority, is left untouched.
     */
    public void unbindThread() 
    {
        Object that = threadBoundAuth.get();
        
        if (that == null) {
            log.warn("Authority attempting to unbind from thread that is not currently bound");
        } else if (!equals(that)) {
            log.warn("Authority attempting to unbind from thread that is bound to a different Authority");
        } else {
            threadBoundAuth.set(null);
        }
    }

    /**
     * Checks for secured resource permissions.
     * @param secured Secured object to check.
     * @param action Action to check.
     * @throws AuthorizationRuntimeException An exception instead of false if the user
     * does not have permission
     */
    public void assertPermission(Secured secured, Action action) {
        if (!checkPermission(secured, action)) {
            throw AuthorizationRuntimeException.createException(action, secured.getSecurityResource());
        }
    }
    
    /**
     * This returns false when either argument is null, without consulting the cache.
     */
    public boolean hasPermission(Secured secured, Action action) {
        return checkPermission(secured, action);
    }
    
    /**
     * Checks for secured resource permissions.
     * @param action Action to check.
     * @throws AuthorizationRuntimeException An exception instead of false if the user
     * does not have permission
     */
    public void assertPermission(Action action) {
        if (!hasPermission(action)) {
            throw AuthorizationRuntimeException.createException(action);
        }
    }
    
    /**
     * Checks for secured resource permissions.
     * @param actions Actions to check.
     * @throws AuthorizationRuntimeException An exception instead of false if the user
     * lacks permission to any one of the actions
     */
    public void assertPermissions(Action... actions) {
        // A null or empty array passes without any check. Checking stops at the first action the
        // user lacks, and that action is named in the exception.
        if (actions != null) {
            for (Action action : actions) {
                if (!hasPermission(action)) {
                    throw AuthorizationRuntimeException.createException(action);
                }
            }
        }
    }
    
    /**
     * Checks for secured resource permissions.
     * @param actions Actions to check.
     * @throws AuthorizationRuntimeException An exception if the user
     * does not have permission to at least one
     */
    public void assertAtLeastOnePermission(Action... actions) {
        // For example, with actions {A, B} and a user who has only B, A yields false and B yields
        // true, so the loop breaks and nothing is thrown. A null or empty array always throws.
        boolean hasOnePermission = false;
        if (actions != null) {
            for (Action action : actions) {
                if (hasPermission(action)) {
                    hasOnePermission = true;
                    break;
                }
            }
        }
        
        if (!hasOnePermission) {
            throw AuthorizationRuntimeException.createException(actions);
        }
    }
    
    /**
     * Checks for functional permissions
     * @param action Action to check.
     * @return true if the user can or the user is a system user.
     */
    public boolean hasPermission(Action action) 
    {
        // The argument check comes before the user comparison, so a null action leaves the cache
        // and the user field unchanged.
        Check.nonNull(action, "action");
        
        // This must run before the cache is read, so that answers cached for a previous user are
        // never returned for the new one.
        flushCacheIfUserChanged();
                
        Boolean hasPermission = cache.getFunctionalActionCache().get(action);
        if (hasPermission == null) {
            SecurityUser user = getCurrentUser();
            
            // The system-user and NOBODY outcomes are decided on every call and never cached. Only
            // the factory lookup below stores an answer.
            if (user != null && 
                    SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
                log.trace("User is a system user, permission granted.");
                
                hasPermission = true;
                
            } else if (com.torrotix.ds.security.UserLookup.isNobody(user)) {
                if (log.isDebugEnabled()) {
                    log.debug("User is on No Permissions List, permission denied.");
                }
                
                hasPermission = false;
            } else {
                ActionFactory actionFactory = FactoryLookup.getActionFactory();
                
                SecurityResourceType resourceType = action.getResourceType();
                // The lookup fetches every action the user holds on the action's resource type.
                // For example, if the list is [read, write] and the action is delete, the answer
                // is false; a null list is also treated as false.
                List<Action> userActionList = actionFactory.getAllActionsUserHasToResourceType(user, 
                        resourceType);
                if (userActionList == null) {
                    hasPermission = false;
                } else {
                    hasPermission = userActionList.contains(action);
                }
                
                cache.getFunctionalActionCache().put(action, hasPermission);
            }
        }
        
        return hasPermission;
    }
    
    /**
     * Method for checking a 'Team' permission.
     * 
     * @param team Team to check.
     * @param action Action to check.
     * @return true if the user has the action on the team
     */
    public boolean hasPermission(TeamSpace team, Action action) 
    {
        // Null arguments deny access before the cache is flushed or read.
        if (team == null || action == null) {
            return false;
        }
        
        // The permission default
        boolean hasPermission = false;
        
        // log
        final boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) log.debug("Checking " + action.getName() + " on " + team.getName());
        
        // reset the cache if the user changed
        flushCacheIfUserChanged();
        
        // check user
        if (user != null && 
                SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            if (debugEnabled) {
                log.debug("User is a system user, permission granted.");
            }
            hasPermission = true;
        }
        // check the NOBODY user
        else if (com.torrotix.ds.security.UserLookup.isNobody(user)) {
            hasPermission = false;
        }
        // check the cache and database
        else {
            
            // Check the cache (for a prior value).
            Boolean cachedPermission = null;
            // Answers for teams are kept in a per-id action map keyed by the team id.
            ActionCache actionCache = cache.getCachedPersistentActionMap(
                    team.getId());
            if (actionCache != null) {
                cachedPermission = actionCache.get(action);
            }
            
            // If there is a cached value, use it.
            if (cachedPermission != null) {
                if (debugEnabled) {
                    log.debug("Returning cached action '" + action.getName() + 
                              "' to '" + team.getName() + 
                              "' of " + cachedPermission + ".");
                }
                hasPermission = (boolean)cachedPermission;
            }
            // Otherwise, check the database
            else {
                if (debugEnabled) {
                    log.debug("Checking database for action '" + action.getName() + 
                            "' to '" + team.getName() + "'.");
                }
                
                // The answer is cached whether it is true or false, so later checks for the same
                // team and action skip the database until the user changes.
                hasPermission = checkTeamPermission(user, team, action);
                
                // cache the answer
                cache.cacheSecurityCheck(actionCache, team.getId(), action, hasPermission);
            }
        }
        
        return hasPermission;
    }

    /**
     * The user is read fresh from the security configuration on every call. Subclasses may
     * override this to supply a different user.
     */
    protected SecurityUser getCurrentUser() 
    {
        return SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
    }
    
    /**
     * This method shares the instance monitor with flushCacheIfUserChanged, so the user field and
     * the cache are not changed halfway through a check made through this method.
     */
    protected synchronized boolean checkPermission(Secured secured, Action action)
    {   
        if (secured == null || action == null) {
            return false;
        }
        
        // The permission default
        boolean hasPermission = false;
        
        final boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) {
            log.debug("Checking " + action.getName() + " on " + 
                secured.getClass().getSimpleName() + " [" + 
                secured.getSecurityResource().getName() + "]");
        }
        
        flushCacheIfUserChanged();
        
        // don't check when the base type is not persisted
        if (secured.getSecurityResourceId() == null) {
            if (debugEnabled) {
                log.debug("Object is new, permission granted.");
            }
            // An object without a security resource id has not been persisted yet, so any user,
            // even NOBODY, is granted access. This test precedes the user checks, and its result
            // is not cached.
            hasPermission = true;
        }
        // system users have all permissions
        else if (user != null &&
            SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            if (debugEnabled) {
                log.debug("User is a system user, permission granted.");
            }
            hasPermission = true;
        }
        // The NOBODY user has no permissions
        else if (com.torrotix.ds.security.UserLookup.isNobody(user)) {
            if (log.isDebugEnabled()) {
                log.debug("User is on No Permissions List, permission denied");
            }
            
            hasPermission = false;
        }
        else {
            // Check the cache (for a prior value).
            Boolean cachedPermission = null;
            // Answers for secured objects are looked up by security resource id, not by the object
            // itself.
            ActionCache actionCache = cache.getCachedPersistentActionMap(
                    secured.getSecurityResourceId());
            if (actionCache != null) {
                cachedPermission = actionCache.get(action);
            }
            
            // If there is a cached value, use it.
            if (cachedPermission != null) {
                if (debugEnabled) {
                    log.debug("Returning cached action '" + action.getName() + 
                              "' to '" + secured.getSecurityResource().getName() + 
                              "' of " + cachedPermission);
                }
                hasPermission = (boolean)cachedPermission;
            }
            // Otherwise, check the database
            else {
                // get the resource
                SecurityResource resource = secured.getSecurityResource();

                // no resource found, deny access
                if (resource == null) {
                    if (debugEnabled) {
                        log.debug("Resource not found for secured '" + 
                                secured.getSecurityResourceId() + "', " +
                                "denied access."); 
                    }
                    // A missing resource is a denial, and that denial is still cached below.
                    hasPermission = false;
                }
                else {
                    
                    if (debugEnabled) {
                        log.debug("Checking database for action '" + action.getName() + 
                                "' to '" + secured.getSecurityResource().getName() + "'.");
                    }
                    // If the lookup throws AirSecurityException, the error is logged and false is
                    // returned without being cached, so a later check asks again.
                    try {
                        // Do the database query.
                        hasPermission = checkSecurityPermission(user, resource, action);                
                    }
                    catch (AirSecurityException e) {
                        log.error(e);
                        return false;
                    }
                }
                
                // cache the answer
                cache.cacheSecurityCheck(actionCache, secured.getSecurityResourceId(), action, hasPermission);
            }
        }
        
        return hasPermission;
    }
    
    /**
     * A secured object that is itself a SecurityResource is used directly. Any other object is
     * resolved through the resource factory by its security resource id.
     */
    protected SecurityResource getResource(Secured secured) {
        SecurityResource resource = null;
        if (secured instanceof SecurityResource) {
            resource = (SecurityResource) secured;
        } else {
            resource = FactoryLookup.getSecurityResourceFactory().getResourceById(secured
                    .getSecurityResourceId());
        }
        return resource;
    }
    
    protected boolean checkSecurityPermission(SecurityUser securityUser, 
            SecurityResource resource, Action action) throws AirSecurityException {
        // The decision is delegated to the user factory, and its AirSecurityException is passed to
        // the caller.
        return FactoryLookup.getUserFactory().checkUserAccess(securityUser, action, resource);
    }
    
    protected boolean checkTeamPermission(SecurityUser securityUser,
            TeamSpace teamSpace, Action action) {
        
        // This fetches every team where the user has the action and tests membership with
        // TeamSpace.equals. For example, if the user has the action on teams T1 and T2, asking
        // about T3 gives false.
        List<TeamSpace> matchingTeams = 
                FactoryLookup.getTeamFactory().getAllTeamsWhereUserHasAction(
                        securityUser, action);
        
        // The user has permission if the team is among those where the user has the action.
        return matchingTeams.contains(teamSpace);
    }
    
    protected synchronized void flushCacheIfUserChanged()
    {
        SecurityUser currentUser = getCurrentUser();
        // Objects.equals treats two nulls as equal, so staying anonymous keeps the cache.
        // Switching from user A to user B empties it, so A's grants are never reused for B.
        if (!Objects.equals(currentUser, user)) {
            
            if (log.isTraceEnabled()) {
                log.trace("Authority user has changed from " + this.user + " to " + currentUser);
            }
            
            cache.emptyCache();
            
            // The new user is recorded only after the cache has been emptied, so every answer
            // cached from now on belongs to this user.
            this.user = currentUser;
        }
    }
}
