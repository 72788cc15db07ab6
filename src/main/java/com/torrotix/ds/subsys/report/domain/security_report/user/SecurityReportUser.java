/*
 * Builds a table of users for a caller who may manage security, with one row per user who passes
 * the optional filters. run makes the Hibernate session read-only while the report runs and
 * restores the earlier setting afterwards. The report reads the authRealm and groups properties as
 * comma-separated id lists, and a user is kept only if it matches every list that is non-empty.
 * Each row holds display values, then realm and user ids, then an access flag, in the order the
 * column list declares.
 */
package com.torrotix.ds.subsys.report.domain.security_report.user;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.ReportResults;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class SecurityReportUser extends AbstractReport {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(SecurityReportUser.class);

    /**
     * Fixed id accepted in a filter property without UUID validation.
     */
    private static final String INTERNAL_SECURITY_ID = "20000000000000000000000000000001";
    public static final String ADMIN_GROUP_ID = "20000000000000000000000000100000";
    
    public static final String SECURITY_REPORT_USER_TYPE = "securityReportUser";
    
    public SecurityReportUser(String name, String description, String owner, boolean shared, Map<String, String> props,
            List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }
    
    public SecurityReportUser(UUID id, String name, String description, String owner, Date createdDate, boolean shared,
            boolean system, Map<String, String> props, List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    @Override
    public ReportResults run() {
        // The session comes from the current transaction manager, so the read-only flag set below
        // affects that shared session.
        Session session = UDTxManagerLookup.get().getSession();

        // this is a read-only operation
        boolean oldReadOnly = session.isDefaultReadOnly();
        session.setDefaultReadOnly(true);

        try {
            return doReport();
        }
        finally {
            // Restored in finally, so the caller's setting comes back even when the permission
            // check or a lookup throws.
            session.setDefaultReadOnly(oldReadOnly);
        }
    }

    private ReportResults doReport() {        
        GroupFactory groupFactory = FactoryLookup.getGroupFactory();
        UserFactory userFactory = FactoryLookup.getUserFactory();
        AuthenticationRealmFactory authenticationRealmFactory = FactoryLookup.getAuthenticationRealmFactory();
        SecuritySchemaHelper securitySchemaHelper = SecuritySchemaHelper.getInstance();
        // Throws before any user data is read when the current user cannot manage security.
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // The order of the column names must match the order of the values added to each row
        // below.
        List<String> columns = new ArrayList<String>();
        columns.add("name");
        columns.add("actualName");
        columns.add("email");
        columns.add("authRealm");
        columns.add("groups");

        columns.add("authRealmRead");

        columns.add("authRealmId");
        columns.add("userId");

        columns.add("userAccess");

        ReportResults results = new ReportResults(columns);

        //turning groups/auth realms into a list of strings representing the ids
        List<String> authRealmIds = parseIdsFromProperty("authRealm");
        // An empty list means no filter for that property. For example, with groups unset, users
        // in any group pass.
        List<String> groupIds = parseIdsFromProperty("groups");

        List<SecurityUser> users = userFactory.getAllUsers();
        for (SecurityUser user : users) {
            String userRealmId = user.getAuthenticationRealm().getId();

            List<Group> userGroups = groupFactory.getGroupsForUser(user);
            // True when the user is in at least one listed group. Each listed id is looked up
            // again for every user. For example, with groups "a, b", a user only in b is kept.
            boolean userBelongs = groupIds.stream().map(groupFactory::getGroupById)
                                                   .anyMatch(group -> userGroups.contains(group));

            //if authRealm ids or group ids are specified and user does not have them, skip user.
            if ((!authRealmIds.isEmpty() && !authRealmIds.contains(userRealmId))
                || (!groupIds.isEmpty() && !userBelongs)) {
                // The realm filter and the group filter must both pass when both are given.
                continue;
            }

            List<String> result = new ArrayList<String>();
            result.add(user.getName());
            result.add(user.getActualName());
            result.add(user.getEmail());

            // The realm is fetched again by its id to get the display name. A lookup that returns
            // null would throw here.
            result.add(authenticationRealmFactory.getAuthenticationRealmById(user.getAuthenticationRealm().getId()).getName());


            // Group names are joined with ", " after translation. A user with no groups gets an
            // empty string.
            String groupNames = userGroups.stream().map(Group::getName)
                                                   //translate group names for display
                                                   .map(name -> TranslateUtil.i18n(name))
                                                   .collect(Collectors.joining(", "));
            result.add(groupNames);
            // The read-only flag comes from a second lookup of the same realm, added as "true" or
            // "false".
            result.add(String.valueOf(authenticationRealmFactory.getAuthenticationRealmById(user.getAuthenticationRealm().getId()).isReadOnly()));

            result.add(user.getAuthenticationRealm().getId());
            result.add(user.getId());

            // The action check is given no argument taken from this user.
            boolean hasAccess = securitySchemaHelper.hasAction("Manage Security", null);
            result.add(String.valueOf(hasAccess));

            // Values are copied into an array so the row keeps the column order.
            Object[] arr = result.toArray(new Object[0]);
            results.addRow(arr);
        }

        return results;
    }

    private List<String> parseIdsFromProperty(String propKey) {
        List<String> parsedIds = new ArrayList<>();
        // A missing property leaves the list empty, which turns the filter off.
        String propValue = getProperty(propKey);
        if (propValue != null) {
            // Each piece between commas is trimmed, and blank pieces such as "a, ,b" are dropped.
            for (String id : propValue.split(",")) {
                id = StringUtils.trimToNull(id);
                if (id != null) {
                    try {
                        // the built-in admin group and internal security ids skip UUID validation
                        if (!id.equals(ADMIN_GROUP_ID) && !id.equals(INTERNAL_SECURITY_ID)) {
                            // Called only for validation, and its result is discarded. An invalid
                            // id throws and skips the add below.
                            UUIDUtil.fromString(id);
                        }
                        parsedIds.add(id);
                    }
                    catch (IllegalArgumentException e) {
                        // A bad id is logged and left out while the other ids still apply. So
                        // "abc, <valid uuid>" filters on the valid one only.
                        log.error(id + " is not a valid UUID.");
                    }
                }
            }
        }
        return parsedIds;
    }
}
