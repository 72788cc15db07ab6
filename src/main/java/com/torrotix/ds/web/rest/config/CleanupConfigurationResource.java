/*
 * Serves REST endpoints for viewing and bulk-editing the cleanup retention settings of components
 * and environments, and for reading the system-wide defaults. Every endpoint first checks that the
 * caller may perform the bulk cleanup action, then does its work inside UserLookup.doAsSystemUser.
 * The update endpoints read the real user before that switch, so audit entries name that user.
 * Component updates change each component directly. Environment updates go through
 * EnvCleanupSettingsWrapper, which sends each change to the environment's template when there is
 * one. The wrapper also records whether anything changed, so only real edits are audited.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;
import org.hibernate.type.Type;

@Path("/deploy/managecleanup")
public class CleanupConfigurationResource extends AbstractResource<JSONObject> {

    /**
     * Creates a new instance on every call rather than returning a shared one.
     */
    public static CleanupConfigurationResource getInstance() {
        return new CleanupConfigurationResource();
    }

    /**
     * Applies cleanup settings to one environment, or to its environment template when it has one.
     * Each setter writes only when the new value differs from the current one, and then sets
     * dirty, so createAuditEntry logs only environments that really changed.
     */
    private static class EnvCleanupSettingsWrapper {
        /**
         * Starts false, turns true on the first setter call that changes a value, and never goes
         * back; createAuditEntry reads it.
         */
        boolean dirty = false;
        final Environment env;
        final EnvironmentTemplate envTemplate;

        public EnvCleanupSettingsWrapper(Environment env) {
            this.env = env;
            // Read once at construction; when it is null, every setter and getHistoryDaysToKeep
            // fall back to the environment itself.
            this.envTemplate = env.getEnvironmentTemplate();
        }

        public void setCleanupCountToKeep(int cleanupCountToKeep) {
            if (envTemplate != null) {
                if (envTemplate.getCleanupCountToKeep() != cleanupCountToKeep) {
                    dirty = true;
                    envTemplate.setCleanupCountToKeep(cleanupCountToKeep);
                }
            }
            else if (env.getCleanupCountToKeep() != cleanupCountToKeep) {
                dirty = true;
                env.setCleanupCountToKeep(cleanupCountToKeep);
            }
        }

        public void setCleanupDaysToKeep(int cleanupDaysToKeep) {
            if (envTemplate != null) {
                if (envTemplate.getCleanupDaysToKeep() != cleanupDaysToKeep) {
                    dirty = true;
                    envTemplate.setCleanupDaysToKeep(cleanupDaysToKeep);
                }
            }
            else if (env.getCleanupDaysToKeep() != cleanupDaysToKeep) {
                dirty = true;
                env.setCleanupDaysToKeep(cleanupDaysToKeep);
            }
        }

        public void setSnapshotDaysToKeep(long days) {
            if (envTemplate != null) {
                if (envTemplate.getSnapshotDaysToKeep() != days) {
                    dirty = true;
                    envTemplate.setSnapshotDaysToKeep(days);
                }
            }
            else if (env.getSnapshotDaysToKeep().longValue() != days) {
                dirty = true;
                env.setSnapshotDaysToKeep(days);
            }
        }

        public void setEnableProcessHistoryCleanup(boolean enableProcessHistoryCleanup) {
            if (envTemplate != null) {
                if (envTemplate.isEnableProcessHistoryCleanup().booleanValue() != enableProcessHistoryCleanup) {
                    dirty = true;
                    envTemplate.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
                }
            }
            else if (env.isEnableProcessHistoryCleanup() != enableProcessHistoryCleanup) {
                dirty = true;
                env.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
            }
        }

        public void setUseSystemDefaultDays(boolean useSystemDefaultDays) {
            if (envTemplate != null) {
                if (envTemplate.isUseSystemDefaultDays().booleanValue() != useSystemDefaultDays) {
                    dirty = true;
                    envTemplate.setUseSystemDefaultDays(useSystemDefaultDays);
                }
            }
            else if (env.isUseSystemDefaultDays() != useSystemDefaultDays) {
                dirty = true;
                env.setUseSystemDefaultDays(useSystemDefaultDays);
            }
        }

        /**
         * Reads from the same object that the setters write to, so callers compare against the
         * value that is actually in effect.
         */
        public long getHistoryDaysToKeep() {
            if (envTemplate != null) {
                return envTemplate.getHistoryDaysToKeep();
            }

            return env.getHistoryDaysToKeep();
        }

        public void setHistoryDaysToKeep(long historyDaysToKeep) {
            // The comparison goes through getHistoryDaysToKeep, which already picks template or
            // environment, so the branch below only chooses where to write.
            if (this.getHistoryDaysToKeep() != historyDaysToKeep) {
                dirty = true;
                if (envTemplate != null) {
                    envTemplate.setHistoryDaysToKeep(historyDaysToKeep);
                }
                else {
                    env.setHistoryDaysToKeep(historyDaysToKeep);
                }
            }
        }

        /**
         * Writes nothing if no setter changed a value. With a template present, the entry names
         * the template's class, name and id instead of the environment's, matching where the
         * change was stored.
         */
        public void createAuditEntry(SecurityUser user) {
            if (dirty) {
                AuditFactory audit = FactoryLookup.getAuditFactory();
                UUID id = env.getId();
                UDSecured target = env;
                if (envTemplate != null) {
                    id = envTemplate.getId();
                    target = envTemplate;
                }
                // Uses the same action text and Success status as updateComponents, so bulk edits
                // of components and environments look alike in the audit log.
                String action = "Edit Basic Settings";
                audit.createAuditEntry(user,
                                   action,
                                   "Assert " + action + " with Bulk Manage Cleanup",
                                   target.getClass().getSimpleName(),
                                   target.getName(),
                                   id.toString(),
                                   "Success");
            }
        }
    }

    @Override
    protected JSONObject getBasicJSON(JSONObject json) throws Exception {
        return json;
    }

    /**
     * Returns one page of non-ghosted components with their cleanup settings and total version
     * size. It honours the table filter's paging, sorting and filters, and handles the
     * inheritSystemCleanup filter here by building criteria itself.
     */
    @GET
    @Path("components")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponents(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {

        // The permission check runs as the calling user, before the switch to the system user
        // below.
        assertManageCleanup();

        return UserLookup.doAsSystemUser(() -> {

            /*
             * Build the QueryResult with a Projection, one row per component:
             *   {
             *     "id": "xyz",
             *     "name": "projectName",
             *     "cleanupDaysToKeep": 12,
             *     "cleanupCountToKeep": 4,
             *     "sizeOnDisk": 65536,
             *     "class": "Component"
             *   }
             */
            DeployTableFilter<Component> filter = new UsernameAwareTableFilter<>(uriInfo, request,
                    Component.class);

            // Alias and Hibernate type for the SQL subquery column, so the projected value is read
            // as a Long named sizeOnDisk.
            String[] columnAliases = { "sizeOnDisk" };
            Type[] columnTypes = { new LongType() };

            Criteria criteria = filter.createCriteria();

            criteria.add(Restrictions.eq("ghostedDate", 0L));  // only components that are not ghosted

            // inheritSystemCleanup is turned into criteria here and then removed before
            // applyFilters sees it. A component inherits when both days and count are 0. For
            // example, the value true keeps only components with days=0 and count=0, while false
            // keeps every component where either one is nonzero.
            QueryFilter.Filter f = filter.getFilter("inheritSystemCleanup");
            if (f != null) {
                List<Object> values = filter.getConvertedFilterValues("inheritSystemCleanup");
                if (!values.isEmpty()) {
                    // If several values were converted, only the first is used.
                    Boolean inheritSystemCleanup = (Boolean)values.get(0);
                    Criterion inherit = Restrictions.and(
                            Restrictions.eq("cleanupDaysToKeep", 0),
                            Restrictions.eq("cleanupCountToKeep", 0));

                    if (Boolean.FALSE.equals(inheritSystemCleanup)) {
                        inherit = Restrictions.not(inherit);
                    }

                    criteria.add(inherit);
                }
                // Removed even when no value converted, so applyFilters never receives this
                // filter.
                filter.removeFilter("inheritSystemCleanup");
            }

            filter.applyFilters(criteria);

            // Counts the matching rows before the column projection and paging are set, so the
            // total covers all pages, not just the current one.
            criteria.setProjection(Projections.rowCount());
            long rowCount = (Long)criteria.uniqueResult();

            ProjectionList projectionList = Projections.projectionList();
            projectionList.add(Projections.id());
            projectionList.add(Projections.property("name"));
            projectionList.add(Projections.property("cleanupDaysToKeep"));
            projectionList.add(Projections.property("cleanupCountToKeep"));
            // Sums the sizes of all versions of each component. COALESCE turns a component with no
            // versions (a null sum) into -1, which is left out of the JSON below.
            projectionList.add(Projections.alias(Projections.sqlProjection(
                    "(select COALESCE(sum(v.size_on_disk), -1) from ds_version v"
                            + " where v.component_id = {alias}.id) as sizeOnDisk",
                            columnAliases, columnTypes), "sizeOnDisk"));

            criteria.setProjection(projectionList);

            // Sorting is added only when the filter names a field, and it ignores case.
            String orderProp = filter.getOrderField();
            if (StringUtils.isNotEmpty(orderProp)) {
                Order order;
                if (filter.isDescending()) {
                    order = Order.desc(orderProp);
                }
                else {
                    order = Order.asc(orderProp);
                }
                criteria.addOrder(order.ignoreCase());
            }

            // Paging applies only to the projected query; rowCount was already taken without it.
            criteria.setFirstResult(filter.getStartRecord());
            criteria.setMaxResults(filter.getRowsPerPage());

            List<JSONObject> result = new ArrayList<>();
            for (Object rawResult : criteria.list()) {
                // The indices follow the order in which the projections were added: id, name,
                // days, count, size.
                Object[] rowObjects = (Object[])rawResult;

                JSONObject componentJson = new JSONObject();
                componentJson.put("id", rowObjects[0]);
                componentJson.put("name", rowObjects[1]);
                componentJson.put("cleanupDaysToKeep", rowObjects[2]);
                componentJson.put("cleanupCountToKeep", rowObjects[3]);
                Number sizeOnDisk = (Number)rowObjects[4];
                // A null size or the -1 from the subquery means there is no version data, so the
                // key is left out rather than reported as a size.
                if (sizeOnDisk != null && sizeOnDisk.longValue() >= 0) {
                    componentJson.put("sizeOnDisk", sizeOnDisk);
                }
                componentJson.put("class", Component.class.getSimpleName());

                result.add(componentJson);
            }

            // QueryResult takes its paging details from the filter, while the total comes from the
            // earlier count.
            QueryResult<JSONObject> queryResult = new QueryResult<>(filter);
            queryResult.setResults(result);
            queryResult.setTotalRecords(rowCount);

            return toResponse(queryResult);
        });
    }

    /**
     * Sets cleanup days and count on each listed component. A field that is absent leaves that
     * setting unchanged, and inheritSystemCleanup true forces both to 0, which getComponents
     * treats as inheriting.
     */
    @POST
    @Path("components")
    public void updateComponents(JSONObject json) throws Exception {
        assertManageCleanup();

        // Read before the switch to the system user, so audit entries name the real caller.
        SecurityUser user = UserLookup.getUser();
        AuditFactory audit = FactoryLookup.getAuditFactory();

        UserLookup.doAsSystemUser(() -> {
            JSONArray componentArray = getJsonArrayFromJsonObject(json, "componentIds");
            // A request without componentIds is rejected with 400 and a plain-text message.
            assertRequiredValue(componentArray, "componentIds");

            Boolean inheritSystemCleanup = getBooleanFromJsonObject(json, "inheritSystemCleanup");
            Integer cleanupDaysToKeep = getIntegerFromJsonObject(json, "cleanupDaysToKeep");
            Integer cleanupCountToKeep = getIntegerFromJsonObject(json, "cleanupCountToKeep");

            // Overrides any given values; for example, {inheritSystemCleanup:true,
            // cleanupDaysToKeep:30} stores 0, not 30.
            if (Boolean.TRUE.equals(inheritSystemCleanup)) {
                cleanupDaysToKeep = 0;
                cleanupCountToKeep = 0;
            }

            for (int i = 0; i < componentArray.length(); i++) {
                String id = getStringFromJsonArray(componentArray, i);
                // Each id is resolved separately, and a setting is written only when it differs,
                // so components that don't change get no audit entry.
                Component target = new ComponentParam(id).getValue();

                boolean dirty = false;

                // The null check comes first, so an absent field is never unboxed in the
                // comparison.
                if (cleanupDaysToKeep != null
                        && target.getCleanupDaysToKeep() != cleanupDaysToKeep) {
                    dirty = true;
                    target.setCleanupDaysToKeep(cleanupDaysToKeep);
                }

                if (cleanupCountToKeep != null
                        && target.getCleanupCountToKeep() != cleanupCountToKeep) {
                    dirty = true;
                    target.setCleanupCountToKeep(cleanupCountToKeep);
                }

                if (dirty) {
                    String action = "Edit Basic Settings";
                    audit.createAuditEntry(user,
                                       action,
                                       "Assert " + action + " with Bulk Manage Cleanup",
                                       target.getClass().getSimpleName(),
                                       target.getName(),
                                       target.getId().toString(),
                                       "Success");
                }
            }

            // doAsSystemUser needs a value back; this endpoint discards it.
            return null;
        });
    }

    /**
     * Returns one page of environments as basic and linked JSON. The body is a bare array, so the
     * Content-Range header carries the page span.
     */
    @GET
    @Path("environments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEnvironments(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {

        assertManageCleanup();

        return UserLookup.doAsSystemUser(() -> {
            final DeployTableFilter<Environment> filter = createTableFilter(uriInfo, request, Environment.class);
            final QueryResult<Environment> queryResult = filter.getResult();
            List<Environment> envList = queryResult.getResults();

            JSONArray result = EnvironmentResource.getInstance().toJSON(envList,
                    JSONOutputType.BASIC,
                    JSONOutputType.LINKED);

            return Response.ok(result, MediaType.APPLICATION_JSON_TYPE)
                    .header("Content-Range", queryResult.getContentRangeString())
                    .build();
        });
    }

    /**
     * Applies cleanup and history settings to each listed environment through
     * EnvCleanupSettingsWrapper, so an environment with a template has its template changed. Each
     * wrapper writes an audit entry only if something changed.
     */
    @POST
    @Path("environments")
    public void updateEnvironments(JSONObject json) throws Exception {
        assertManageCleanup();

        SecurityUser user = UserLookup.getUser();

        UserLookup.doAsSystemUser(() -> {
            JSONArray envArray = getJsonArrayFromJsonObject(json, "environmentIds");
            assertRequiredValue(envArray, "environmentIds");

            Boolean inheritSystemCleanup = getBooleanFromJsonObject(json, "inheritSystemCleanup");
            Integer cleanupDaysToKeep = getIntegerFromJsonObject(json, "cleanupDaysToKeep");
            Integer cleanupCountToKeep = getIntegerFromJsonObject(json, "cleanupCountToKeep");
            Long snapshotDaysToKeep = getLongFromJsonObject(json, "snapshotDaysToKeep");
            // Unlike the component endpoint, snapshot days are also reset to 0 here; the history
            // settings are not touched by inheritSystemCleanup.
            if (Boolean.TRUE.equals(inheritSystemCleanup)) {
                cleanupDaysToKeep = 0;
                cleanupCountToKeep = 0;
                snapshotDaysToKeep = 0L;
            }

            Boolean enableProcessHistoryCleanup = getBooleanFromJsonObject(json, "enableProcessHistoryCleanup");
            Boolean useSystemDefaultDays = getBooleanFromJsonObject(json, "useSystemDefaultDays");
            // Uses the key historyCleanupDaysToKeep, the same key that getSysCleanupJson uses for
            // the system value.
            Long historyDaysToKeep = getLongFromJsonObject(json, "historyCleanupDaysToKeep");

            for (int i = 0; i < envArray.length(); i++) {
                String id = getStringFromJsonArray(envArray, i);
                Environment environment = new EnvironmentParam(id).getValue();
                // A new wrapper for each environment, so its dirty flag covers only this
                // environment.
                EnvCleanupSettingsWrapper target = new EnvCleanupSettingsWrapper(environment);

                if (cleanupDaysToKeep != null) {
                    target.setCleanupDaysToKeep(cleanupDaysToKeep);
                }

                if (cleanupCountToKeep != null) {
                    target.setCleanupCountToKeep(cleanupCountToKeep);
                }

                if (snapshotDaysToKeep != null) {
                    target.setSnapshotDaysToKeep(snapshotDaysToKeep);
                }

                if (enableProcessHistoryCleanup != null) {
                    target.setEnableProcessHistoryCleanup(enableProcessHistoryCleanup);
                }

                if (useSystemDefaultDays != null) {
                    target.setUseSystemDefaultDays(useSystemDefaultDays);
                }

                // For example, with no historyCleanupDaysToKeep and a stored -1 the result is 365;
                // with no value and a stored 30, it stays 30; a given 90 is written whatever was
                // stored.
                Long prevHistoryDaysToKeep = target.getHistoryDaysToKeep();
                // with no value given, a negative history setting is replaced by 365 days
                if (historyDaysToKeep == null && prevHistoryDaysToKeep < 0) {
                    target.setHistoryDaysToKeep(365L);
                }
                else if (historyDaysToKeep != null) {
                    target.setHistoryDaysToKeep(historyDaysToKeep);
                }

                // Called once, after all the setters, so one audit entry covers every change made
                // to this environment or its template.
                target.createAuditEntry(user);
            }

            return null;
        });
    }

    /**
     * Returns the system-wide defaults under the same keys that the update endpoints accept, so a
     * client can show them next to the values of each object.
     */
    @GET
    @Path("systemCleanup")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSysCleanupJson() throws Exception {

        assertManageCleanup();

        return UserLookup.doAsSystemUser(() -> {
            JSONObject sys = new JSONObject();
            SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
            sys.put("snapshotDaysToKeep", systemConfiguration.getSnapshotCleanupDaysToKeep());
            sys.put("cleanupDaysToKeep", systemConfiguration.getEnvironmentCleanupDaysToKeep());
            sys.put("cleanupCountToKeep", systemConfiguration.getEnvironmentCleanupCountToKeep());
            sys.put("historyCleanupDaysToKeep", systemConfiguration.getHistoryCleanupDaysToKeep());
            sys.put("enableProcessHistoryCleanup", systemConfiguration.isHistoryCleanupEnabled());
            return sys;
        });
    }

    /**
     * Checks only for null; an empty array passes and results in no updates.
     */
    protected void assertRequiredValue(Object value, String attribute) {
        if (value == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("Missing required value for " + attribute)
                    .type(MediaType.TEXT_PLAIN_TYPE).build());
        }
    }

    /**
     * Every endpoint calls this first, so the action check happens before any data is read or
     * changed.
     */
    protected void assertManageCleanup() {
        SecuritySchemaHelper.getInstance().assertAction("Bulk Manage Cleanup");
    }

    /**
     * getEnvironments gets its filter through this method, while getComponents builds a
     * UsernameAwareTableFilter directly.
     */
    protected <T> DeployTableFilter<T> createTableFilter(UriInfo uriInfo,
            HttpServletRequest request,
            Class<T> clazz) {
        return new UsernameAwareTableFilter<T>(uriInfo, request, clazz);
    }
}
