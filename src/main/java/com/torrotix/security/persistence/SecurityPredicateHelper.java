/*
 * Builds a JPA criteria predicate that keeps only rows of a secured entity whose resourceId names
 * a resource of one type on which a user may perform one action. createPredicate first builds an
 * outer subquery over ResourceForTeam and stores its team space and resource role paths in fields.
 * The user-team and group-team subqueries, and the role-action subquery nested in each, then
 * compare against those stored paths, so the outer subquery must exist before any inner one is
 * built. Constructor flags drop the role check, switch team matching between "exists" and "in"
 * forms, or skip the permission check entirely.
 */
package com.torrotix.security.persistence;

import com.torrotix.ds.security.UDSecured;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import java.util.Objects;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.SetJoin;
import javax.persistence.criteria.Subquery;

/**
 * Class to help generate JPA CriteriaQuery Predicates to enforce security rules for a user
 * against a resource type and an action.
 */
class SecurityPredicateHelper {
   private final CriteriaBuilder cb;
   private final CriteriaQuery<?> cq;
   /**
    * Root of the caller's query; its resourceId is tested against the ids that the security
    * subquery selects.
    */
   private final Root<? extends UDSecured> root;
   private final SecurityUser user;
   private final Action action;
   private final SecurityResourceType resourceType;
   // If true, do not check roles of RoleAction entities
   private final boolean useRelaxedReadCheck;
   /**
    * Chooses correlated "exists" subqueries or "team space id in (...)" subqueries for the user
    * and group checks; both accept a ResourceForTeam row when the user holds a qualifying role in
    * that row's team space.
    */
   private final boolean useExistsForTeamCriteria;
   // If true, ignore group, action and role mappings and assume the user has permission.
   private final  boolean userWithAllPermissions;
   
   // Define in the securitySubquery in the interesting cases so we can correlate criteria.
   private Subquery<String> securitySubquery;
   // Defined in the securitySubquery whenever the subquery is defined
   private Path<SecurityResourceRole> resourceForTeamResourceRole;
   /**
    * Team space of the ResourceForTeam row under test; the team subqueries compare against it in
    * either mode.
    */
   private Path<TeamSpace> resourceForTeamTeamSpace;

   /**
    * Every object argument is required, so a missing one fails here with a NullPointerException
    * instead of later while the query is being built.
    */
   SecurityPredicateHelper(CriteriaBuilder cb, CriteriaQuery<?> cq, Root<? extends UDSecured> root,
         SecurityUser user, Action action, SecurityResourceType resourceType, boolean useRelaxedReadCheck,
         boolean useExistsForTeamCriteria, boolean userWithAllPermissions) {
      this.cb                = Objects.requireNonNull(cb);
      this.cq                = Objects.requireNonNull(cq);
      this.root              = Objects.requireNonNull(root);
      this.user              = Objects.requireNonNull(user);
      this.action            = Objects.requireNonNull(action);
      this.resourceType      = Objects.requireNonNull(resourceType);
      this.useRelaxedReadCheck      = useRelaxedReadCheck;
      this.useExistsForTeamCriteria = useExistsForTeamCriteria;
      this.userWithAllPermissions = userWithAllPermissions;
   }

   /**
    * Each call rebuilds securitySubquery and both path fields, so every call yields a new,
    * independent predicate. The root's resourceId must hold the same value as a SecurityResource
    * id for the IN test to match.
    */
   Predicate createPredicate() {
      return root.get("resourceId").in(createSecuritySubquery());
   }

   private Subquery<String> createSecuritySubquery() {
      securitySubquery = cq.subquery(String.class);
      // Each ResourceForTeam row links one resource to one team space, optionally with a resource
      // role; a resource is selected if any one of its rows passes.
      Root<ResourceForTeam> resourceForTeam = securitySubquery.from(ResourceForTeam.class);
      // These paths must be assigned before the team predicates below are built, because those
      // subqueries compare against them.
      resourceForTeamTeamSpace    = resourceForTeam.get("teamSpace");
      resourceForTeamResourceRole = resourceForTeam.get("resourceRole");
      Join<ResourceForTeam, SecurityResource> joinedResource = resourceForTeam.join("resource");
   
      // This allows the caller to insert the resourceForTeamSubquery into the WHERE clause of another query.
      // e.g. "... and <root>.resourceId in (<this subquery>)"
      securitySubquery.select(joinedResource.get("id"));
   
      Predicate whereConjunction = cb.conjunction();
      whereConjunction.getExpressions().add(cb.equal(joinedResource.get("type"), resourceType));
   
      // For a user with all permissions only the type test is added, so every resource of the type
      // is selected.
      if (!userWithAllPermissions) {
         Predicate permissionPredicate =
            cb.or(createUserTeamPredicate(), createGroupTeamPredicate());
         whereConjunction.getExpressions().add(permissionPredicate);
      }
   
      securitySubquery.where(whereConjunction);
      return securitySubquery;
   }

   private Predicate createUserTeamPredicate() {
      Subquery<?> subquery = createUserTeamSubquery();
      if (useExistsForTeamCriteria) {
         return cb.exists(subquery);
      }
      else {
         return resourceForTeamTeamSpace.get("id").in(subquery);
      }
   }

   private Predicate createGroupTeamPredicate() {
      Subquery<?> subquery = createGroupTeamSubquery();
      if (useExistsForTeamCriteria) {
         return cb.exists(subquery);
      }
      else {
         return resourceForTeamTeamSpace.get("id").in(subquery);
      }
   }

   private Subquery<?> createUserTeamSubquery() {
      // Nested in securitySubquery rather than in cq, so the paths taken from the ResourceForTeam
      // root stay in scope for correlation.
      Subquery<Object> userTeamSubquery = securitySubquery.subquery(Object.class);
      Root<UserRoleForTeam> userRoleForTeam = userTeamSubquery.from(UserRoleForTeam.class);
      Path<Object> userRoleForTeamTeamSpace = userRoleForTeam.get("teamSpace");

      // For an "exists" check the selected value does not matter;
      // otherwise select the team space id for an "in" check.
      if (useExistsForTeamCriteria) {
         userTeamSubquery.select(cb.literal(1));
      }
      else {
         userTeamSubquery.select(userRoleForTeamTeamSpace.get("id"));
      }

      Predicate whereConjunction = cb.conjunction();
   
      // With the relaxed check, any role in the team space qualifies, whatever actions that role
      // grants.
      if (!useRelaxedReadCheck) {
         Predicate roleActionPredicate = createRoleActionPredicate(userTeamSubquery, userRoleForTeam);
         whereConjunction.getExpressions().add(roleActionPredicate);
      }

      // Correlate userRoleForTeam with the resourceForTeam record we are considering.
      if (useExistsForTeamCriteria) {
         Predicate correlationPredicate = cb.equal(userRoleForTeamTeamSpace, resourceForTeamTeamSpace);
         whereConjunction.getExpressions().add(correlationPredicate);
      }

      Predicate userPredicate = cb.equal(userRoleForTeam.get("user"), user);
      whereConjunction.getExpressions().add(userPredicate);
   
      userTeamSubquery.where(whereConjunction);
      return userTeamSubquery;
   }

   private Subquery<?> createGroupTeamSubquery() {
      Subquery<Object> groupTeamSubquery = securitySubquery.subquery(Object.class);
      Root<GroupRoleForTeam> groupRoleForTeam = groupTeamSubquery.from(GroupRoleForTeam.class);
      Join<GroupRoleForTeam, Group> joinedGroup = groupRoleForTeam.join("group");
      // Joining the group's user set yields one row per member, so the user test below passes only
      // for groups that contain the user.
      SetJoin<Group, SecurityUser> joinedUser = joinedGroup.joinSet("users");
      Path<GroupRoleForTeam> groupRoleForTeamTeamSpace = groupRoleForTeam.get("teamSpace");

      // See createUserTeamSubquery for more details on this.
      if (useExistsForTeamCriteria) {
         groupTeamSubquery.select(cb.literal(1));
      }
      else {
         groupTeamSubquery.select(groupRoleForTeamTeamSpace.get("id"));
      }

      Predicate whereConjunction = cb.conjunction();
   
      if (!useRelaxedReadCheck) {
         Predicate roleActionPredicate = createRoleActionPredicate(groupTeamSubquery, groupRoleForTeam);
         whereConjunction.getExpressions().add(roleActionPredicate);
      }

      // See createUserTeamSubquery for more details on this.
      if (useExistsForTeamCriteria) {
         Predicate correlationPredicate = cb.equal(groupRoleForTeamTeamSpace, resourceForTeamTeamSpace);
         whereConjunction.getExpressions().add(correlationPredicate);
      }

      Predicate userPredicate = cb.equal(joinedUser, user);
      whereConjunction.getExpressions().add(userPredicate);
   
      groupTeamSubquery.where(whereConjunction);
      return groupTeamSubquery;
   }
   
   /**
    * True when the team row's role has a RoleAction for the action whose resource role matches the
    * ResourceForTeam row's resource role. Example: a row whose resource role is R matches only
    * RoleActions with R; a row with no resource role matches only RoleActions with none.
    */
   private Predicate createRoleActionPredicate(Subquery<?> teamSubquery, Root<?> teamSubqueryRoot) {
      Subquery<RoleAction> subquery = teamSubquery.subquery(RoleAction.class);
      Root<RoleAction> subqueryRoot = subquery.from(RoleAction.class);
      Path<SecurityResourceRole> resourceRole = subqueryRoot.get("resourceRole");
   
      subquery.select(subqueryRoot.get("role").get("id"));
   
      // The explicit both-null branch is needed because SQL equality with null is never true, so a
      // plain equal alone would never match rows that have no resource role.
      subquery.where(
         cb.equal(subqueryRoot.get("action"), action),
         cb.or(
            cb.equal(resourceRole, resourceForTeamResourceRole),
            cb.and(cb.isNull(resourceRole), cb.isNull(resourceForTeamResourceRole))
         )
      );
   
      // The given root must have a role attribute; UserRoleForTeam and GroupRoleForTeam both do.
      return teamSubqueryRoot.get("role").get("id").in(subquery);
   }
}
