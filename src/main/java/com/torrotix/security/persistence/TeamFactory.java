/*
 * Stores and queries the links between teams and their users, groups and resources, using the
 * Hibernate session that BaseFactory supplies. Mutating methods share one order: null checks
 * first, then a permission check, then a save or delete and a "Success" audit entry. A failed
 * permission check writes a "Failure" audit entry and rethrows. Query methods run Criteria or HQL
 * against the UserRoleForTeam, GroupRoleForTeam and ResourceForTeam mapping entities, project the
 * teamSpace out of each row, merge and de-duplicate the results and sort them with
 * NamedComparator. Only getAllTeamsForUser uses the per-thread cache, which lasts for one session
 * and is cleared by work queued on the TxManager.
 */
package com.torrotix.security.persistence;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserLookup;
import com.torrotix.security.UserRoleForTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * Extends BaseFactory, which supplies the getSession and getTxManager calls used throughout this
 * class.
 */
public class TeamFactory extends BaseFactory {
  private static final Logger log = Logger.getLogger(TeamFactory.class);

  /**
   * Supplies the roles that hold an action, for getAllTeamsWhereUserHasAction; it is never null
   * after construction.
   */
  private final RoleFactory roleFactory;
  /**
   * Supplies a user's groups, for getAllTeamsWithUserInRole; it is never null after construction.
   */
  private final GroupFactory groupFactory;
  
  /**
   * Per-session map from a user to the team list that getAllTeamsForUser computed; get and put are
   * synchronized on the instance.
   */
  private class UserTeamListCache {
    /**
     * Holds the session that was current when this cache was built. TeamCache compares it with the
     * current session and discards the cache when they differ, so cached results never outlive the
     * session that loaded them.
     */
    Session sess;
    private Map<SecurityUser, List<TeamSpace>> cache;
    
    public UserTeamListCache() {
      this.sess = getSession();
      this.cache = new HashMap<SecurityUser, List<TeamSpace>>();
    }
   
    /**
     * Returns the stored list itself, or null on a miss; TeamCache copies the list before handing
     * it out.
     */
    public synchronized List<TeamSpace> get(SecurityUser user) {
      return cache.get(user);
    }
    
    public synchronized void put(SecurityUser user, List<TeamSpace> result) {
      cache.put(user, result);
    }
  }
  
  private class TeamCache {
    /**
     * Each thread gets its own UserTeamListCache, so threads working in different sessions never
     * share entries.
     */
    private ThreadLocal<UserTeamListCache> userTeamListCache = new ThreadLocal<UserTeamListCache>();
  
    /**
     * Installs a fresh cache for this thread. When a TxManager is available, it also queues work
     * that clears the thread slot once the transaction ends, so the next transaction starts empty.
     * Without a TxManager the slot stays set until a session change replaces it.
     */
    private UserTeamListCache createUserTeamListCache() {
      UserTeamListCache cache = new UserTeamListCache();
      userTeamListCache.set(cache);
      TxManager txman = getTxManager();
      if (txman != null) {
        getTxManager().queueFinallyWork(new Runnable() {
          public void run() {
            userTeamListCache.set(null);
          }
        });
      }
      
      return cache;
    }
    
    private UserTeamListCache getUserTeamListCache() {
      UserTeamListCache cache = userTeamListCache.get();
      if (cache == null) {
        cache = createUserTeamListCache();
      }
      else if (!cache.sess.equals(getSession())) {
        if (getTxManager() != null) {
          log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
        }
        
        cache = createUserTeamListCache();
      }
      
      return cache;
    }

    /**
     * Copies the cached list, so callers that sort or append to the result cannot change the
     * cached entry; returns null on a miss.
     */
    public List<TeamSpace> getUserTeams(SecurityUser user) {
      List<TeamSpace> returned = getUserTeamListCache().get(user);
      if (returned != null) {
        returned = new ArrayList<TeamSpace>(returned);
      }
      
      return returned;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the cache.
     */
    public void putUserTeams(SecurityUser user, List<TeamSpace> result) {
      getUserTeamListCache().put(user, new ArrayList<TeamSpace>(result));
    }
  }
  
  /**
   * Used only by getAllTeamsForUser; no other method here reads or clears it.
   */
  private final TeamCache teamCache = new TeamCache();

  /**
   * Constructor.
   * 
   * @param roleFactory A RoleFactory.
   * @param groupFactory A GroupFactory.
   */
  public TeamFactory(RoleFactory roleFactory, GroupFactory groupFactory) {
    this.roleFactory = roleFactory;
    // getClass() throws NullPointerException on a null argument, so a missing factory fails here
    // rather than on first use.
    roleFactory.getClass(); // Null check.
    
    this.groupFactory = groupFactory;
    groupFactory.getClass(); // Null check.
  }
  
  /**
   * Grants a Role to a Group on a TeamSpace.
   * 
   * @param teamSpace TeamSpace to grant the access for.
   * @param group Group to grant the access to.
   * @param role Role to grant.
   * @return The new GroupRoleForTeam object.
   */
  public GroupRoleForTeam addGroupToTeam(TeamSpace teamSpace, Group group, Role role)
      throws AirSecurityException {
    if (teamSpace == null) {
      throw new NullPointerException("Team is required");
    }
    if (group == null) {
      throw new NullPointerException("Group is required");
    }
    if (role == null) {
      throw new NullPointerException("Role is required");
    }
    
    // Permission is checked after the null checks, because the failure audit entry reads names and
    // ids from all three arguments.
    try { 
      new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
    }
    catch (AirSecurityException se) {
      
      SecurityAuditHelper.saveAddGroupToTeamAuditEntry("Failure", Group.class, group.getName(), group.getId(), 
          role.getName(), teamSpace.getName());
      
      throw se;
    }
    
    GroupRoleForTeam groupRoleForTeam = getGroupRoleForTeam(group, role, teamSpace);
    
    // If the role for team doesn't exist, add it.
    if (groupRoleForTeam == null) {
      groupRoleForTeam = new GroupRoleForTeam(group, role, teamSpace);
      getSession().save(groupRoleForTeam);
    } else {
      // Unlike addUserToTeam, which silently returns an existing user mapping, a duplicate group
      // mapping is an error here, and no audit entry is written for it.
      throw new AirSecurityException("Team %s already had Group %s",
      teamSpace.getName(), group.getName());
    }
    
    // The Success entry is written only on the new-mapping path, after save.
    SecurityAuditHelper.saveAddGroupToTeamAuditEntry("Success", Group.class, group.getName(), group.getId(), 
          role.getName(), teamSpace.getName());
    
    return groupRoleForTeam;
  }
  
  /**
   * Grants a Role to a User on a TeamSpace.
   * 
   * @param teamSpace TeamSpace to grant the access for.
   * @param user User to grant the access to.
   * @param role Role to grant.
   * @return The new UserRoleForTeam object.
   * @throws AirSecurityException 
   */
  public UserRoleForTeam addUserToTeam(TeamSpace teamSpace, SecurityUser user, Role role)
  throws AirSecurityException {
    if (teamSpace == null) {
      throw new NullPointerException("Team is required");
    }
    if (user == null) {
      throw new NullPointerException("User is required");
    }
    if (role == null) {
      throw new NullPointerException("Role are required");
    }
    
    try { 
      new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
    }
    catch (AirSecurityException se) {
      
      SecurityAuditHelper.saveAddUserToTeamAuditEntry("Failure", SecurityUser.class, user.getName(), user.getId(), 
          role.getName(), teamSpace.getName());
      
      throw se;
    }
    
    // If the user already holds this role on the team, the existing mapping is returned with no
    // save and no audit entry. A ghosted user makes this lookup throw RuntimeException before
    // anything is saved.
    UserRoleForTeam userRoleForTeam = getUserRoleForTeam(user, role, teamSpace);
    
    // If the role for team doesn't exist, add it.
    if (userRoleForTeam == null) {
      userRoleForTeam = new UserRoleForTeam(user, role, teamSpace);
      getSession().save(userRoleForTeam);
      
      SecurityAuditHelper.saveAddUserToTeamAuditEntry("Success", SecurityUser.class, user.getName(), user.getId(), 
          role.getName(), teamSpace.getName());
    }
    
    
    
    return userRoleForTeam;
  }
  
  /**
   * Creates and returns a TeamSpace.
   * @param name The name of the TeamSpace to create.
   * @return A new TeamSpace.
   */
  public TeamSpace createTeam(String name) throws AirSecurityException {
    if (name == null) {
      throw new NullPointerException("Name is required.");
    }
    
    // The duplicate-name check runs before the permission check, so a taken name throws without
    // any audit entry, even for a caller who cannot manage security.
    if (teamExists(name)) {
      throw new AirSecurityException("Team '%s' already exists", name);
    }
    
    try { 
      new SecurityHelper().assertCurrentUserCanManageSecurity();
    }
    catch (AirSecurityException se) {
      
      SecurityAuditHelper.saveCreateAuditEntry("Failure", TeamSpace.class, name, null);
      
      throw se;
    }
    
    TeamSpace teamSpace = new TeamSpace(name);
    // save assigns the id, so the Success entry below must be written after it; the Failure entry
    // above has no id yet and passes null.
    getSession().save(teamSpace);
    
    
    SecurityAuditHelper.saveCreateAuditEntry("Success", TeamSpace.class, name, teamSpace.getId());
    
    
    return teamSpace;
  }

  
  /**
   * Deletes a TeamSpace.
   * 
   * @param teamSpace A TeamSpace to delete.
   */
  public void deleteTeam(TeamSpace teamSpace) throws AirSecurityException {
    if (teamSpace == null) {
      throw new NullPointerException("Team was null");
    }
    
    SecurityConfiguration protectedObjs = SecurityConfiguration.getInstance();
    
    String teamSpaceId = teamSpace.getId();
    // A team that SecurityConfiguration marks as not deletable is refused before any permission
    // check or audit entry.
    if (!protectedObjs.isDeletable(teamSpaceId)) {
      throw new AirSecurityException("Team '%s' cannot be deleted from the database.", teamSpace.getName());
    }
    
    try { 
      new SecurityHelper().assertCurrentUserCanManageSecurity();
    }
    catch (AirSecurityException se) {
      
      SecurityAuditHelper.saveDeleteAuditEntry("Failure", TeamSpace.class, 
          teamSpace.getName(), teamSpace.getId());
      
      throw se;
    }

    // delete UserRoleForTeam mappings
    
    Criteria deleteUserRoleForTeamsCriteria = this.getSession().createCriteria(UserRoleForTeam.class);
    // The user, group and resource mappings are deleted first, so no mapping row still references
    // the team when the team itself is deleted at the end. Each set is loaded and deleted row by
    // row through the session.
    deleteUserRoleForTeamsCriteria.add(Restrictions.eq("teamSpace", teamSpace));
    List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();
    
    for (Iterator<UserRoleForTeam> deleteUserRoleForTeamsIter = deleteUserRoleForTeamsList.iterator(); deleteUserRoleForTeamsIter.hasNext();) {
      UserRoleForTeam urft = deleteUserRoleForTeamsIter.next();
      
      // delete only this mapping and not the associated team, roles, etc.
      this.getSession().delete(urft);
    }
    
    // delete GroupRoleForTeam mappings
    
    Criteria deleteGroupRoleForTeamsCriteria = this.getSession().createCriteria(GroupRoleForTeam.class);
    deleteGroupRoleForTeamsCriteria.add(Restrictions.eq("teamSpace", teamSpace));
    List<GroupRoleForTeam> deleteGroupRoleForTeamsList = deleteGroupRoleForTeamsCriteria.list();
    
    for (Iterator<GroupRoleForTeam> deleteGroupRoleForTeamsIter = deleteGroupRoleForTeamsList.iterator(); deleteGroupRoleForTeamsIter.hasNext();) {
      GroupRoleForTeam grft = deleteGroupRoleForTeamsIter.next();
      
      // delete only this mapping and not the associated team, roles, etc.
      this.getSession().delete(grft);
    }
    
    // delete ResourceForTeam mappings
    
    Criteria deleteResourceForTeamsCriteria = this.getSession().createCriteria(ResourceForTeam.class);
    deleteResourceForTeamsCriteria.add(Restrictions.eq("teamSpace", teamSpace));
    List<ResourceForTeam> deleteResourceForTeamsList = deleteResourceForTeamsCriteria.list();
    
    for (Iterator<ResourceForTeam> deleteResourceForTeamsIter = deleteResourceForTeamsList.iterator(); deleteResourceForTeamsIter.hasNext();) {
      ResourceForTeam rft = deleteResourceForTeamsIter.next();
      
      // delete only this mapping and not the associated team, roles, etc.
      this.getSession().delete(rft);
    }
    
    // finally delete the TeamSpace
    getSession().delete(teamSpace);
    
    
    // Name and id are read from the deleted object, which is still in memory.
    SecurityAuditHelper.saveDeleteAuditEntry("Success", TeamSpace.class, teamSpace.getName(), teamSpace.getId());
  }
  
  
  /**
   * Returns all TeamSpaces.
   * @return A List of TeamSpaces in alphebetical order.
   */
  @SuppressWarnings("unchecked")
  public List<TeamSpace> getAllTeams() {
    Criteria criteria = getSession().createCriteria(TeamSpace.class);
    // Prevent duplicate TeamSpaces
    criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    // The query orders by name, but the list is then re-sorted with NamedComparator, so the
    // comparator decides the final order.
    criteria.addOrder(Order.asc("name"));
    List<TeamSpace> result = criteria.list();
    Collections.sort(result, new NamedComparator());

    return result;
  }
  
  /**
   * Returns all TeamSpaces where the given Group is mapped to some role.
   * @param group Group to use when looking up the TeamSpace list.
   * @return List of associated TeamSpaces.
   */
  public List<TeamSpace> getAllTeamsForGroup(Group group) {
    Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
    // The distinct projection lists a team once even when the group holds several roles on it.
    groupCriteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
    groupCriteria.add(Restrictions.eq("group", group));
    
    @SuppressWarnings("unchecked")
    List<TeamSpace> results = groupCriteria.list();
    Collections.sort(results, new NamedComparator());
    
    return results;
  }
  
  
  /**
   * Returns all TeamSpaces that are associated with the given SecurityUser
   * @param user SecurityUser to use when lookup up TeamSpaces.
   * @return List of associated TeamSpaces.
   */
  public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
    // check the cache first
    List<TeamSpace> results = teamCache.getUserTeams(user);
    
    // On a hit, a copy of the cached list is returned without a query. On a miss, teams are
    // gathered in two passes: first those where the user holds a role directly, then those reached
    // through groups the user belongs to.
    if (results == null) {
      // cache miss. load the teams the hard way
      Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
      userCriteria.setProjection(Projections.property("teamSpace"));
      userCriteria.add(Restrictions.eq("user", user));
      // Prevent duplicates if a user has two roles on the same TeamSpace
      userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
      
      // This is the list Criteria returns; the group pass below appends to it.
      results = userCriteria.list();
      
      Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
      groupCriteria.setProjection(Projections.property("teamSpace"));
      
      // exclude the teams already found through the user's own roles, in batches of 500
      if (!results.isEmpty()) {
        // Each chunk of up to 500 direct teams becomes its own not-in restriction, and Criteria
        // ANDs the restrictions together. Together they exclude every directly found team while
        // keeping each IN list bounded. For example, 1,200 direct teams give restrictions of 500,
        // 500 and 200.
        List<TeamSpace> resultsCopy = new ArrayList<TeamSpace>(results);
        while (resultsCopy.size() > 0) {
          List<TeamSpace> resultList = new ArrayList<TeamSpace>(resultsCopy.subList(0, Math.min(resultsCopy.size(), HIBERNATE_MAX_LIST_QUERY)));
          resultsCopy.removeAll(resultList);
          groupCriteria.add(
              Restrictions.not(
                Restrictions.in("teamSpace", resultList)));
        }
      }
      
      // Joins the group and its users, so only mappings whose group contains this user, matched by
      // id, remain.
      Criteria g = groupCriteria.createAlias("group", "g");
      Criteria gu = g.createAlias("g.users", "u");
      gu.add(Restrictions.eq("u.id", user.getId()));
      
      groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
      
      // The group pass already excludes the direct teams, so appending adds no team twice. The
      // combined list is sorted and a copy is cached for the rest of the session.
      results.addAll(groupCriteria.list());
      Collections.sort(results, new NamedComparator());
      
      teamCache.putUserTeams(user, results);
    }
    
    return results;
  }
  
  
  /**
   * Returns TeamSpaces where the given Role is granted to a SecurityUser or to a Group.
   * @param role Role to use when looking up TeamSpaces.
   * @return List of associated TeamSpaces.
   */
  @SuppressWarnings("unchecked")
  public List<TeamSpace> getAllTeamsUsingRole(Role role) {
    Criteria userRoleCriteria = getSession().createCriteria(UserRoleForTeam.class);
    // Each query is distinct on teamSpace, and the HashSet merges teams granted the role both to a
    // user and to a group, so each team appears once before sorting.
    userRoleCriteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
    userRoleCriteria.add(Restrictions.eq("role", role));
    userRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    
    Set<TeamSpace> results = new HashSet<TeamSpace>();
    results.addAll(userRoleCriteria.list());
    
    Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
    groupRoleCriteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
    groupRoleCriteria.add(Restrictions.eq("role", role));
    groupRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    results.addAll(groupRoleCriteria.list());
    
    List<TeamSpace> resultsList = new ArrayList<TeamSpace>();
    resultsList.addAll(results);

    Collections.sort(resultsList, new NamedComparator());

    return resultsList;
  }
  
  
  /**
   * Returns all TeamSpaces where the given SecurityUser has access to at least one Role that 
   * includes the given Action.
   * @param user SecurityUser to check permissions of.
   * @param action Action to check for.
   * @return List of associated TeamSpaces.
   */
  public List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user, Action action) {
    // Unions the results of getAllTeamsWithUserInRole over every role that holds the action; with
    // no such role the result is empty.
    List<Role> roles = roleFactory.getAllRolesWithAction(action);
    
    Set<TeamSpace> teamSet = new HashSet<TeamSpace>();
    for (Iterator<Role> it = roles.iterator(); it.hasNext();) {
      Role role = it.next();
      teamSet.addAll(getAllTeamsWithUserInRole(user, role));
    }
    
    List<TeamSpace> result = new ArrayList<TeamSpace>(teamSet);
    // Sorts with TeamSpace's natural ordering, unlike the NamedComparator used by the other
    // lookups.
    Collections.sort(result);
    
    return result;
  }
  
  
  /**
   * Returns a List of all TeamSpaces where the given SecurityResource is mapped.
   * @param resource SecurityResource to use when looking up TeamSpaces.
   * @return A List of TeamSpaces where the given SecurityResource is mapped.
   */
  @SuppressWarnings("unchecked")
  public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource) {
    if (resource == null) {
      throw new NullPointerException("Resource is required");
    }
    
    Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
    // The distinct projection lists a team once even when the resource is mapped to it under
    // several resource roles.
    criteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
    criteria.add(Restrictions.eq("resource", resource));
    
    List<TeamSpace> results = criteria.list();
    Collections.sort(results, new NamedComparator());
    return results;
  }
  
  
  /**
   * Returns all TeamSpaces where the given SecurityUser has been mapped to the given Role.
   * @param user SecurityUser to check permissions of.
   * @param role Role to check for.
   * @return List of associated TeamSpaces.
   */
  @SuppressWarnings("unchecked")
  public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role) {
    if (role == null) {
      throw new NullPointerException("Role is required");
    }
    
    List<TeamSpace> results = new ArrayList<TeamSpace>();
  
    Criteria userRoleCriteria = getSession().createCriteria(UserRoleForTeam.class);
    userRoleCriteria.setProjection(Projections.property("teamSpace"));
    userRoleCriteria.add(Restrictions.eq("user", user));
    userRoleCriteria.add(Restrictions.eq("role", role));
    
    // Direct grants: teams where this user holds the role through a UserRoleForTeam row.
    results = userRoleCriteria.list(); 
    
    // only need to add a user's groups if there are any
    List<Group> groupList = groupFactory.getGroupsForUser(user);
    // With no groups, the direct list is only sorted and skips the de-duplication below.
    if (!groupList.isEmpty()) {
      // query the groups in batches of 500
      while (groupList.size() > 0) {
        // Groups are queried up to 500 at a time to keep each IN list bounded. For example, 1,100
        // groups run three queries of 500, 500 and 100, all appended to results.
        List<Group> groups = new ArrayList<Group>(groupList.subList(0, Math.min(groupList.size(), HIBERNATE_MAX_LIST_QUERY)));
        groupList.removeAll(groups);
        
        Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleCriteria.setProjection(Projections.property("teamSpace"));
        groupRoleCriteria.add(Restrictions.in("group", groups));
        groupRoleCriteria.add(Restrictions.eq("role", role));
        
        results.addAll(groupRoleCriteria.list());
      }
        
      HashSet<TeamSpace> resultSet = new HashSet<TeamSpace>();
      resultSet.addAll(results);
      
      // drop duplicates found both directly and through groups
      results.clear();
      results.addAll(resultSet);
    }
    
    Collections.sort(results, new NamedComparator());
    return results;
  }
  
  
  /**
   * Gets a TeamSpace by ID
   * @param id The ID of the TeamSpace.
   * @return The TeamSpace or null if no TeamSpace with the given id is found.
   */
  public TeamSpace getTeamById(String id) {
    if (id == null) {
      throw new NullPointerException("id");
    }
    
    // Session.get returns null when no row has this id.
    return getSession().get(TeamSpace.class, id);
  }
  
  
  /**
   * Returns the system TeamSpace.
   * @return The system TeamSpace.
   */
  public TeamSpace getSystemTeam() {
    // Loads the system team by its fixed id. getClass() on the result throws NullPointerException
    // when that row is missing, so callers never receive null.
    TeamSpace team = getSession().get(TeamSpace.class, "20000000000000000000000100000000");
    team.getClass();
    
    return team;
  }
  
  /**
   * Gets a TeamSpace by name.
   * @param name The name of the TeamSpace.
   * @return The TeamSpace or null if not found.
   */
  public TeamSpace getTeamByName(String name) {
    if (name == null) {
      throw new NullPointerException("Name is required.");
    }
    
    Criteria criteria = getSession().createCriteria(TeamSpace.class);
    criteria.add(Restrictions.eq("name", name));
    // Limiting to one row keeps uniqueResult from throwing when several teams share the name; no
    // order is set, so which match comes back is not defined.
    criteria.setMaxResults(1);
    
    return (TeamSpace) criteria.uniqueResult();
  }
  
  /**
   * Whether or not a team exists with the given name
   * @param name The name of the TeamSpace.
   * @return Whether or not the team exists
   */
  public boolean teamExists(String name) {
    boolean result = false;
    // True exactly when getTeamByName finds a row; a null name throws NullPointerException from
    // that call.
    TeamSpace teamSpace = getTeamByName(name);
    if (teamSpace != null) {
      result = true;
    }
    return result;
  }
  
  /**
   * Removes a SecurityUser from a Role for the given TeamSpace. If the SecurityUser or Role is not a 
   * member of the TeamSpace, nothing happens.
   * @param teamSpace TeamSpace to remove the SecurityUser from a Role from.
   * @param user SecurityUser to remove from the Role.
   * @param role Role to remove SecurityUser from.
   * @return true if removed, or false if nothing was removed.
   */
  public boolean removeUserFromRole(TeamSpace teamSpace, SecurityUser user, Role role) {
    
    // The mapping is looked up before the permission check, so a ghosted user raises
    // RuntimeException before any audit entry is written. There are no explicit null checks in
    // this method.
    UserRoleForTeam userRoleForTeam = getUserRoleForTeam(user, role, teamSpace); 
    
    try { 
      new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
    }
    catch (AirSecurityException se) {
      
      SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Failure", SecurityUser.class, user.getName(), user.getId(), 
          role.getName(), teamSpace.getName());
      
      throw se;
    }
    
    // A missing mapping returns false with no audit entry, although the permission check has still
    // run.
    if (userRoleForTeam != null) {
      this.getSession().delete(userRoleForTeam);
      
      SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Success", SecurityUser.class, user.getName(), user.getId(), 
          role.getName(), teamSpace.getName());
      
      return true;
    }
    
    return false;
  }
  
  /**
   * Checks if a Group is associated with a TeamSpace AND a Role.
   * @param group Group to check.
   * @param role Role that must be associated with the TeamSpace for the Group.
   * @param teamSpace TeamSpace to check for the Group.
   * @return true if the Group is in the Role for the TeamSpace, false otherwise.
   */
  public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
    if (group == null) {
      throw new NullPointerException("Group is required");
    }
    if (role == null) {
      throw new NullPointerException("Role is required");
    }
    if (teamSpace == null) {
      throw new NullPointerException("Team is required");
    }
    
    Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
    criteria.add(Restrictions.eq("group", group));
    criteria.add(Restrictions.eq("role", role));
    criteria.add(Restrictions.eq("teamSpace", teamSpace));
    // setMaxResults(1) lets uniqueResult answer the existence question even if duplicate mapping
    // rows exist.
    criteria.setMaxResults(1);
    return criteria.uniqueResult() != null;
  }
  
  
  /**
   * Removes a Group from a Role for the given TeamSpace. If the Group or Role is not a 
   * member of the Team, nothing happens.
   * @param teamSpace Team to remove the Group from a Role from.
   * @param group Group to remove from the Role.
   * @param role Role to remove Group from.
   */
  public void removeGroupFromRole(TeamSpace teamSpace, Group group, Role role) {
    // Looked up before the permission check. When nothing matches, the method returns after the
    // check and writes no Success entry.
    GroupRoleForTeam GroupRoleForResource = getGroupRoleForTeam(group, role, teamSpace);
    
    try { 
      new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
    }
    catch (AirSecurityException se) {
      
      SecurityAuditHelper.saveRemoveGroupFromTeamAuditEntry("Failure", Group.class, group.getName(), group.getId(), 
          role.getName(), teamSpace.getName());
      
      throw se;
    }
    
    if (GroupRoleForResource != null) {
      this.getSession().delete(GroupRoleForResource);
      
      SecurityAuditHelper.saveRemoveGroupFromTeamAuditEntry("Success", Group.class, group.getName(), group.getId(), 
          role.getName(), teamSpace.getName());
    }
  }
  
  
  /**
   * Removes a SecurityResource from the given TeamSpace. If the given TeamSpace is the System TeamSpace
   * then the given role must not be null.
   * @param teamSpace TeamSpace to remove the SecurityResource from.
   * @param role Role of SecurityResource to remove from the TeamSpace.  If null, the mapping of teamSpace 
   * to the resource without a role will be deleted.
   * @param resource SecurityResource to remove from the TeamSpace.
   */
  public void removeResourceFromTeam(TeamSpace teamSpace, SecurityResourceRole role, SecurityResource resource) throws AirSecurityException {
    
    // The policy check runs only when a policy, a user lookup and a current user all exist and
    // that user lacks all-permissions status. In every other case removal goes ahead without a
    // policy check.
    SecurityConfiguration secConf = SecurityConfiguration.getInstance();
    
    SecurityPolicy securityPolicy = secConf.getSecurityPolicy();
    UserLookup userLookup = secConf.getUserLookup();
    
    // A policy has not been set, so just continue
    // If a userLookup has not been set, then the user cannot be retrieved
    if (securityPolicy != null && userLookup != null) {
      SecurityUser user = userLookup.getCurrentUser();
      // The currently logged in user cannot be retrieved, or the user has all permissions
      if (user != null && !secConf.isUserWithAllPermissions(user.getId())) {
        try {
          securityPolicy.assertUserCanRemoveResourceFromTeam(user, resource, teamSpace, role);
        }
        catch (AirSecurityException se) {
          
          SecurityAuditHelper.saveObjectRemovedAsAuditEntry("Failure", SecurityResource.class, 
              resource.getName(), resource.getId(), teamSpace.getName(), role, resource); 
          
          throw se;
        }
      }
    }
    
    ResourceForTeam resourceForTeam = getResourceForTeam(role, resource, teamSpace); 
    
    // If there is no mapping for this role, resource and team, nothing is deleted and nothing is
    // audited.
    if (resourceForTeam != null) {
      // do not allow removal of standard resource type mapping from System team
      if (role == null && TeamSpace.isSystem(teamSpace)) {
        // A role-less mapping on the system team is refused after the permission check has passed,
        // so no audit entry is written for this refusal.
        throw new AirSecurityException("Standard Resource mappings can not be removed from System Team");
      }
      else {
        this.getSession().delete(resourceForTeam);
        
        SecurityAuditHelper.saveObjectRemovedAsAuditEntry("Success", SecurityResource.class, 
            resource.getName(), resource.getId(), teamSpace.getName(), role, resource); 
      }
    }
  }
  
  /**
   * Adds a SecurityResource to a TeamSpace with the given resourceRole, which may be null.
   * @param resourceRole SecurityResourceRole to add to the TeamSpace.
   * @param resource  SecurityResource to add to the TeamSpace.
   * @param team to add the SecurityResource to.
   * @throws AirSecurityException on invalid interaction with the security roles.
   */
  public ResourceForTeam addResourceRoleForResourceToTeam(SecurityResourceRole resourceRole, SecurityResource resource, TeamSpace team) throws AirSecurityException {
    if (resource == null) {
      throw new NullPointerException("Resource is required");
    }
    
    if (team == null) {
      throw new NullPointerException("Team is required");
    }
    
    // The debug message is logged with a new Exception, so the caller's stack trace appears in the
    // log.
    if (log.isDebugEnabled()) {
      StringBuilder message = new StringBuilder();
      message.append("Adding resource ").append(resource.getName()).append(":").append(resource.getId());
      message.append(" to team ").append(team.getName()).append(":").append(team.getId());
      if (resourceRole != null) {
        message.append(" with role ").append(resourceRole.getName()).append(":").append(resourceRole.getId());
      }
      
      log.debug(message.toString(), new Exception());
    }
    
    // Uses the same permission gate as removeResourceFromTeam, but calls
    // assertUserCanAddResourceToTeam; a null resourceRole is passed through to the policy
    // unchanged.
    SecurityConfiguration secConf = SecurityConfiguration.getInstance();

    SecurityPolicy securityPolicy = secConf.getSecurityPolicy();
    UserLookup userLookup = secConf.getUserLookup();
    
    // A policy has not been set, so just continue
    // If a userLookup has not been set, then the user cannot be retrieved
    if (securityPolicy != null && userLookup != null) {
      SecurityUser user = userLookup.getCurrentUser();
      // The currently logged in user cannot be retrieved, or the user has all permissions
      if (user != null && !secConf.isUserWithAllPermissions(user.getId())) {
        try {
          securityPolicy.assertUserCanAddResourceToTeam(user, resource, team, resourceRole);
        }
        catch (AirSecurityException se) {
          
          SecurityAuditHelper.saveObjectAddedAsAuditEntry("Failure", SecurityResource.class, 
              resource.getName(), resource.getId(), team.getName(), resourceRole, resource); 
          
          throw se;
        }
      }
    }    
    

    // For a resource whose isNew() is true, the lookup is skipped and a mapping is always created.
    // Otherwise an existing mapping for the same role, resource and team is returned unchanged and
    // unaudited.
    ResourceForTeam resourceForTeam = null;

    // new resources will not match in the following queries and we wouldn't associate
    // them with the team.
    
    if (!resource.isNew()) {
      // try to get the resourceForTeam
      resourceForTeam = getResourceForTeam(resourceRole, resource, team);
    }
      
    // create the resourceForTeam mapping if it still doesn't exist
    if (resource.isNew() || resourceForTeam == null) {
      resourceForTeam = new ResourceForTeam(resourceRole, resource, team);
      getSession().save(resourceForTeam);
      SecurityAuditHelper.saveObjectAddedAsAuditEntry("Success", SecurityResource.class, 
          resource.getName(), resource.getId(), team.getName(), resourceRole, resource); 
    }
    
    return resourceForTeam;
  }
  
  
  /**
   * Checks to see if a user is part of a team, either by being on it directly, or indirectly by
   * being in a group on it.
   * @param user is the user in question.
   * @param team is the team in question.
   * @return True if the user is on the team; false otherwise.
   */
  public boolean isUserOnTeam(SecurityUser user, TeamSpace team) {
    // The outer query selects the constant 1 from Dummy when either subquery finds a row. The
    // first subquery matches a direct UserRoleForTeam mapping; the second matches a
    // GroupRoleForTeam mapping whose group's users include this user. A non-null uniqueResult
    // therefore means the user is on the team.
    String q = "select "
      +"  1 "
      +"from "
      +"  Dummy "
      +"where "
      +"  exists ( "
      +"    select "
      +"      1 "
      +"    from "
      +"      UserRoleForTeam "
      +"    where "
      +"      teamSpace = :teamSpace"
      +"     and user = :user"
      +"  )"
      +" or exists ("
      +"   select "
      +"      1"
      +"   from"
      +"      GroupRoleForTeam as grt"
      +"     join grt.group grp"
      +"     join grp.users usr"
      +"   where "
      +"      grt.teamSpace = :teamSpace"
      +"     and :user = usr "
      +"  )";
    
    Query<?> srq = getSession().createQuery(q);
    srq.setParameter("teamSpace", team);
    srq.setParameter("user", user);
    return srq.uniqueResult() != null;
  }
  
  
  // /////////////////////////////////////////////
  // Private helper functions
  
  
  /**
   * Gets the ResourceForTeam record by relationship.
   * @param resourceRole the role of the resource or null.
   * @param resource The resource in the relationship. Cannot be null.
   * @param teamSpace The team space in the relationship. Cannot be null.
   * @returns The ResourceForTeam relation or null if not found.
   */
  private ResourceForTeam getResourceForTeam(SecurityResourceRole resourceRole,
      SecurityResource resource, TeamSpace teamSpace) {

    Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
    // A null resourceRole is matched with IS NULL, because an equality test against null matches
    // no row in SQL; this branch is how role-less mappings are found.
    if (resourceRole == null) {
      criteria.add(Restrictions.isNull("resourceRole"));
    }
    else {
      criteria.add(Restrictions.eq("resourceRole", resourceRole));
    }
    criteria.add(Restrictions.eq("resource", resource));
    criteria.add(Restrictions.eq("teamSpace", teamSpace));
    criteria.setMaxResults(1);

    return (ResourceForTeam) criteria.uniqueResult();
  }
  
  /**
   * Gets the GroupRoleForTeam record by relationship.
   * @param group The Group in the relationship. Cannot be null.
   * @param role The Role in the relationship. Cannot be null.
   * @param teamSpace The team space in the relationship. Cannot be null.
   * @returns The GroupRoleForTeam relation or null if not found.
   */
  private GroupRoleForTeam getGroupRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
    Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
    criteria.add(Restrictions.eq("teamSpace", teamSpace));
    criteria.add(Restrictions.eq("group", group));
    criteria.add(Restrictions.eq("role", role));
    // Limited to one row, so uniqueResult returns a mapping rather than throwing if duplicates
    // exist.
    criteria.setMaxResults(1);

    return (GroupRoleForTeam) criteria.uniqueResult();
  }
  
  /**
   * Gets the UserRoleForTeam record by relationship.
   * @param user The SecurityUser in the relationship or null.
   * @param role The Role in the relationship or null.
   * @param teamSpace The TeamSpace in the relationship. Cannot be null.
   * @returns The UserRoleForTeam relation or null if not found.
   */
  private UserRoleForTeam getUserRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
    // ghosted users are not allowed here
    if (user != null && user.isGhosted()) {
      // Thrown before any query runs, so addUserToTeam and removeUserFromRole both reject ghosted
      // users through this helper.
      throw new RuntimeException("User is ghosted");
    }
    
    // A null user or role is passed to Restrictions.eq as is; unlike getResourceForTeam, there is
    // no IS NULL branch here.
    Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
    criteria.add(Restrictions.eq("teamSpace", teamSpace));
    criteria.add(Restrictions.eq("user", user));
    criteria.add(Restrictions.eq("role", role));
    criteria.setMaxResults(1);

    return (UserRoleForTeam) criteria.uniqueResult();
  }


}
