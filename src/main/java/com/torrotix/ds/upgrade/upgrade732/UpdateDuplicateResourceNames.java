/*
 * Makes resource names unique within each group of ds_resource rows that share parent, template,
 * name and ghosted_date. In each group the highest-version row keeps its name, and every other row
 * is renamed to name-id. The renamed row's path and the paths of all its descendants are then
 * rewritten. Each pass reads up to 100 duplicate groups and gathers the renames in a map keyed by
 * old path in reverse order. It then applies them one by one, committing after each. Passes repeat
 * until the group query returns nothing. dbType must be read in run before the descendant query
 * text is built. Derby is skipped entirely.
 */
package com.torrotix.ds.upgrade.upgrade732;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class UpdateDuplicateResourceNames extends AbstractUpgradeTask {

    private static final int MAX_BATCH_SIZE = 500;

    /**
     * Fetches the members of one duplicate group with the highest version first. The three
     * variants below exist because comparing with = ? never matches a null template or parent.
     */
    private static final String GET_DUPLICATES_ID_AND_PATH = ""
            + "select "
            + " id, "
            + " path "
            + "from "
            + " ds_resource "
            + "where "
            + " name = ? "
            + " and ghosted_date = ? "
            + " and resource_template_id = ? "
            + " and parent_id = ? "
            + "order by "
            + " version desc";

    private static final String GET_DUPLICATES_ID_AND_PATH_NULL_TEMPLATE = ""
            + "select "
            + " id, "
            + " path "
            + "from "
            + " ds_resource "
            + "where "
            + " name = ? "
            + " and ghosted_date = ? "
            + " and resource_template_id is null "
            + " and parent_id = ? "
            + "order by "
            + " version desc";

    private static final String GET_DUPLICATES_ID_AND_PATH_NULL_PARENT = ""
            + "select "
            + " id, "
            + " path "
            + "from "
            + " ds_resource "
            + "where "
            + " name = ? "
            + " and ghosted_date = ? "
            + " and resource_template_id = ? "
            + " and parent_id is null "
            + "order by "
            + "  version desc";

    private static final String GET_DUPLICATES_ID_AND_PATH_NULL_PARENT_AND_TEMPLATE = ""
            + "select "
            + " id, "
            + " path "
            + "from "
            + " ds_resource "
            + "where "
            + " name = ? "
            + " and ghosted_date = ? "
            + " and resource_template_id is null "
            + " and parent_id is null "
            + "order by "
            + "  version desc";

    /**
     * Renames one row and sets its own path. Descendants are handled separately by UPDATE_PATH.
     */
    private static final String UPDATE = ""
            + "update "
            + " ds_resource "
            + "set "
            + "  name = ?, "
            + " path = ? "
            + "where "
            + "  id = ?";

    private static final String UPDATE_PATH = ""
            + "update "
            + " ds_resource "
            + "set "
            + " path = ? "
            + "where "
            + " id = ?";

    /**
     * Groups every row by the four uniqueness columns and keeps the groups with more than one
     * member. Grouping puts null parent or template values in a group of their own.
     */
    private static final String GET_DUPS = ""
            + "select "
            + " cnt, "
            + " parent_id, "
            + " resource_template_id, "
            + " name, "
            + "  ghosted_date "
            + "from ( "
            + " select "
            + "   count(id) as cnt, "
            + "   parent_id, "
            + "   resource_template_id, "
            + "   name, "
            + "   ghosted_date "
            + " from "
            + "   ds_resource "
            + " group by "
            + "   parent_id, "
            + "   resource_template_id, "
            + "   name, "
            + "    ghosted_date "
            + ") it where it.cnt > 1";


    private static final String GET_DESCENDANTS_ID_AND_NEW_PATH =
            "with @RECURSIVE@ descendant(id, path) as ( "
            + " select id, @PATH@ from ds_resource where id = ? "
            + " union all "
            +" select res.id, @PATHCONCAT@ from ds_resource res, descendant parent where res.parent_id = parent.id) "
            +"select id, path from descendant where id != ?";

    /**
     * Set at the start of run from the database.type property and read by getDescPathsQueryString.
     */
    private String dbType;

    /**
     * One pending rename. Equality covers all four fields, so identical entries compare equal.
     */
    private static class UpdateInfo {

        String id;
        String oldPath;
        String newPath;
        String newName;

        UpdateInfo(String id, String oldPath, String newName, String newPath) {
            this.id = id;
            this.oldPath = oldPath;
            this.newName = newName;
            this.newPath = newPath;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, newName, newPath, oldPath);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            UpdateInfo other = (UpdateInfo) obj;
            return Objects.equals(id, other.id) && Objects.equals(newName, other.newName)
                    && Objects.equals(newPath, other.newPath) && Objects.equals(oldPath, other.oldPath);
        }

    }

    /**
     * Key of one duplicate group, matching the columns GET_DUPS groups by. Nulls are compared with
     * Objects.equals.
     */
    private static class UniqueInfo {

        String name;
        String parentId;
        String resourceTemplateId;
        long ghostedDate;

        UniqueInfo(String name, String parentId, String resourceTemplateId, long ghostedDate) {
            this.name = name;
            this.parentId = parentId;
            this.resourceTemplateId = resourceTemplateId;
            this.ghostedDate = ghostedDate;
        }

        @Override
        public int hashCode() {
            return Objects.hash(ghostedDate, name, parentId, resourceTemplateId);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            UniqueInfo other = (UniqueInfo) obj;
            return ghostedDate == other.ghostedDate && Objects.equals(name, other.name)
                    && Objects.equals(parentId, other.parentId)
                    && Objects.equals(resourceTemplateId, other.resourceTemplateId);
        }

    }

    @Override
    public void run() throws Exception {
        dbType = (String) properties.get("database.type");
        // The comparison ignores case here, but the switch in getDescPathsQueryString matches
        // exact lower-case names.
        if (dbType.equalsIgnoreCase("derby")) {
            System.out.println("Not renaming because lack of CTEs. If applying index fails, manually fix.");
            return;
        }

        try (PreparedStatement updateStmt = connection.prepareStatement(UPDATE);
                PreparedStatement stmt = connection.prepareStatement(GET_DUPS);
                PreparedStatement get = connection.prepareStatement(GET_DUPLICATES_ID_AND_PATH);
                PreparedStatement getNullParent = connection.prepareStatement(GET_DUPLICATES_ID_AND_PATH_NULL_PARENT);
                PreparedStatement getNullTemplate = connection.prepareStatement(GET_DUPLICATES_ID_AND_PATH_NULL_TEMPLATE);
                PreparedStatement getNullParentAndTemplate = connection.prepareStatement(GET_DUPLICATES_ID_AND_PATH_NULL_PARENT_AND_TEMPLATE);
                PreparedStatement pathUpdateStmt = connection.prepareStatement(UPDATE_PATH);
                PreparedStatement getPathUpdateStmt = connection.prepareStatement(getDescPathsQueryString());) {
            // Caps each pass at 100 groups. The outer loop picks up the rest on later passes,
            // because groups already renamed no longer show up as duplicates.
            stmt.setMaxRows(MAX_BATCH_SIZE / 5);
            stmt.setFetchSize(MAX_BATCH_SIZE / 5);

            boolean done = false;
            while (!done) {
                List<UniqueInfo> duplicates = new ArrayList<>();
                // Reverse string order puts a key that extends another key first. For example,
                // a/b/c comes before a/b. Renames that share an old path go into one list.
                SortedMap<String, List<UpdateInfo>> updates = new TreeMap<>(Collections.reverseOrder());

                // repeat until no duplicate groups are returned
                try (ResultSet rs = stmt.executeQuery()) {
                    // Assumed finished until at least one duplicate group row is read.
                    done = true;
                    while (rs.next()) {
                        done = false;
                        duplicates.add(
                                new UniqueInfo(
                                    rs.getString("name"),
                                    rs.getString("parent_id"),
                                    rs.getString("resource_template_id"),
                                    rs.getLong("ghosted_date")));

                    }
                }
                for (UniqueInfo dup : duplicates) {
                    // getDups picks the statement variant that matches which of parent and
                    // template are null.
                    try (ResultSet getRs = getDups(get, getNullParent, getNullTemplate, getNullParentAndTemplate, dup.name, dup.resourceTemplateId, dup.parentId, dup.ghostedDate)) {
                        // the first (newest version) keeps its name
                        if (getRs.next()) {
                            while (getRs.next()) {
                                String id = getRs.getString("id");
                                String path = getRs.getString("path");
                                String updatedName = String.format("%s-%s", dup.name, id);

                                // Only the last path segment is replaced. Path top/env/db with id
                                // 42 gives name db-42 and path top/env/db-42. A path with no slash
                                // gives idx -1 and becomes just db-42.
                                int idx = path.lastIndexOf("/");
                                String updatedPath = path.substring(0, idx + 1) + updatedName;

                                updates.computeIfAbsent(path, it -> new ArrayList<>())
                                    .add(new UpdateInfo(id, path, updatedName, updatedPath));
                            }
                        }
                    }
                }

                // Lists are applied in key order and committed one rename at a time. The
                // SQLException is wrapped because the lambda cannot throw checked exceptions, so
                // the first failure stops the run.
                updates.values().stream()
                    .flatMap(Collection::stream)
                    .forEach(it -> {
                        try {
                            renameAndUpdatePaths(updateStmt, pathUpdateStmt, getPathUpdateStmt, it);
                            connection.commit();
                        }
                        catch (SQLException e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    });
            }
        }
    }

    /**
     * Binds name to parameter 1 and ghosted date to parameter 2 in every variant. The non-null
     * template and parent follow from parameter 3 in that order. The variant with both null needs
     * only the first two.
     */
    private ResultSet getDups(
            PreparedStatement get,
            PreparedStatement getNullParent,
            PreparedStatement getNullTemplate,
            PreparedStatement getNullParentAndTemplate,
            String name,
            String resourceTemplateId,
            String parentId,
            long ghostedDate) throws SQLException {
        // default: both template and parent are null
        PreparedStatement stmt = getNullParentAndTemplate;
        if (resourceTemplateId != null && parentId != null) {
            stmt = get;
            stmt.setString(3, resourceTemplateId);
            stmt.setString(4, parentId);
        }
        else if (parentId != null && resourceTemplateId == null) {
            stmt = getNullTemplate;
            stmt.setString(3, parentId);
        }
        else if (parentId == null && resourceTemplateId != null) {
            stmt = getNullParent;
            stmt.setString(3, resourceTemplateId);
        }
        stmt.setString(1, name);
        stmt.setLong(2, ghostedDate);

        return stmt.executeQuery();
    }

    /**
     * The row's own update must run before moveDescendants. The descendant query starts from this
     * row's stored path, so the new prefix must already be in place.
     */
    private void renameAndUpdatePaths(
            PreparedStatement updateStmt,
            PreparedStatement pathUpdateStmt,
            PreparedStatement getPathUpdateStmt,
            UpdateInfo update) throws SQLException {

        System.out.println(String.format("Updating resource with path %s and id %s to be named %s", update.oldPath, update.id, update.newName));
        // update name and path
        updateStmt.setString(1, update.newName);
        updateStmt.setString(2, update.newPath);
        updateStmt.setString(3, update.id);
        updateStmt.executeUpdate();

        moveDescendants(update.id, pathUpdateStmt, getPathUpdateStmt);
    }

    /**
     * Rewrites every descendant path, sending batches of 500 and a final partial batch. Failures
     * are rethrown unchecked.
     */
    private void moveDescendants(String id, PreparedStatement pathUpdateStmt, PreparedStatement getPathUpdateStmt)  {
        try {
            int count = 0;
            for (Map.Entry<String, String> it : getPathUpdates(getPathUpdateStmt, id).entrySet()) {

                count++;

                pathUpdateStmt.setString(1, it.getValue());
                pathUpdateStmt.setString(2, it.getKey());
                pathUpdateStmt.addBatch();

                if (count >= MAX_BATCH_SIZE) {
                    pathUpdateStmt.executeBatch();
                    count = 0;
                }
            }

            if (count > 0) {
                pathUpdateStmt.executeBatch();
            }
        }
        catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Binds id twice: once for the anchor row and once for its exclusion from the result. It
     * returns a map from descendant id to new path. With a renamed parent at top/db-42, a child
     * named x maps to top/db-42/x.
     */
    private Map<String, String> getPathUpdates(PreparedStatement stmt, String id) throws SQLException {
        Map<String, String> result = new HashMap<>();

        stmt.setString(1, id);
        stmt.setString(2, id);

        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                result.put(rs.getString(1), rs.getString(2));
            }
        }

        return result;
    }

    /**
     * Uses JDBC escape syntax for concat so one expression serves several databases. Any type
     * outside the switch throws before a query is prepared.
     */
    private String getDescPathsQueryString() {
        String recursive = ""; // only mysql gets the recursive keyword
        String pathColumn = " path ";
        String pathConcat = " {fn concat(parent.path, {fn concat('/', res.name)})} ";
        switch (dbType) {
            case "mysql":
                recursive = " recursive ";
                break;
            case "sqlserver":
                // Both the anchor and the recursive column get the same nvarchar(1000) cast,
                // because SQL Server requires matching column types across a recursive CTE.
                pathConcat = addNVarcharCast(pathConcat);
                pathColumn = addNVarcharCast(pathColumn);
                break;
            case "oracle":
                break;
            case "db2":
                break;
            case "derby":
                break;
            default:
                throw new RuntimeException("Unknown db type: " + dbType);
        }

        return GET_DESCENDANTS_ID_AND_NEW_PATH
                .replace("@RECURSIVE@", recursive)
                .replace("@PATH@", pathColumn)
                .replace("@PATHCONCAT@", pathConcat);
    }

    private String addNVarcharCast(String s) {
        return String.format("cast(%s as nvarchar(1000))", s);
    }

}
