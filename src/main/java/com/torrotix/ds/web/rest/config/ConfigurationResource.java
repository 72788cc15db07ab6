/*
 * Builds a paged JSON tree of live applications, each holding its components and, under every
 * component, the application's environments, with all three levels filtered by one
 * case-insensitive name fragment. The Hibernate query first counts every application that matches
 * by its own name or through a live component or environment, and then fetches one sorted page of
 * those applications. serializeApplication and serializeComponent prune children as they walk
 * down, and a matching ancestor clears the filter so that all of its readable, non-deleted
 * descendants are shown. highlightMatches then marks each node whose own name contains the filter,
 * and the Content-Range header reports where the page sits in the full count.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;

@Path("/deploy/configuration")
public class ConfigurationResource {
    /**
     * GET handler that returns the JSON array of application nodes as the response entity and the
     * paging bounds in the Content-Range header.
     */
    @GET
    @Path("/configurationTree")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfigurationTree(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        ApplicationFactory applFactory = FactoryLookup.getApplicationFactory();

        // The "Configuration Tab" action is checked before the session is opened or any query
        // runs.
        SecuritySchemaHelper.getInstance().assertAction("Configuration Tab");

        Session session = UDTxManagerLookup.get().getSession();
        // COMMIT flush mode stops Hibernate from flushing pending changes before each of the
        // queries below.
        session.setHibernateFlushMode(FlushMode.COMMIT);

        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();

        // An absent filter becomes "", which matches every name: ilike with MatchMode.ANYWHERE
        // becomes "%%", and containsIgnoreCase treats "" as contained in any string.
        String nameFilter = Objects.toString(params.getFirst("filterValue_name"), "");
        // Any value other than a case-insensitive "desc" sorts ascending, as decided in order.
        String sortType = Objects.toString(params.getFirst("sortType"), "ASC");
        // Non-numeric values throw NumberFormatException. Pages are numbered from 1, so pageNumber
        // 3 with rowsPerPage 25 gives firstResult 50.
        int rowsPerPage = getIntQueryParameter(params, "rowsPerPage", 10000);
        int pageNumber = getIntQueryParameter(params, "pageNumber", 1);
        int firstResult = (pageNumber - 1) * rowsPerPage;

        // Live components of the application whose name matches the filter
        DetachedCriteria componentMatch = applFactory.generateDetachedCriteria(Component.class, "comp")
            .createAlias("applications", "comp_application", JoinType.LEFT_OUTER_JOIN)
            .add(Restrictions.eqProperty("comp_application.id", "app.id"))
            .add(Restrictions.eq("comp.ghostedDate", 0L))
            .add(Restrictions.ilike("comp.name", nameFilter, MatchMode.ANYWHERE))
            .setProjection(Projections.property("comp.id"));

        // Live environments of the application whose name matches the filter
        DetachedCriteria environmentMatch = applFactory.generateDetachedCriteria(Environment.class, "env")
            .add(Restrictions.eqProperty("env.application", "app.id"))
            .add(Restrictions.eq("env.ghostedDate", 0L))
            .add(Restrictions.ilike("env.name", nameFilter, MatchMode.ANYWHERE))
            .setProjection(Projections.property("env.id"));

        // The alias "app" must stay as it is, because both subqueries are correlated to it through
        // "app.id".
        Criteria criteria = applFactory.generateCriteria(Application.class, "app");

        criteria.add(Restrictions.eq("ghostedDate", 0L));

        // An application is kept when its own name matches or when at least one matching live
        // component or environment exists for it.
        criteria.add(Restrictions.or(
            Restrictions.ilike("name", nameFilter, MatchMode.ANYWHERE),
            Subqueries.exists(componentMatch),
            Subqueries.exists(environmentMatch)));

        // Calculate total records
        criteria.setProjection(Projections.rowCount());
        // The count runs before ordering and paging are added, so it covers the whole filtered set
        // and not just one page.
        int totalRecords = ((Number) criteria.uniqueResult()).intValue();

        // Clear the projection to fetch the application entities again
        criteria.setProjection(null).setResultTransformer(Criteria.ROOT_ENTITY);

        criteria.addOrder(order("name", sortType));
        criteria.setFirstResult(firstResult);
        criteria.setMaxResults(rowsPerPage);

        // The order and limits are applied only to this query, so the page is sorted by name
        // case-insensitively.
        List<Application> applications = criteria.list();

        JSONArray entity = new JSONArray();
        for (Application appl : applications) {
            entity.put(serializeApplication(appl, nameFilter));
        }

        // This pass uses the original filter on every level, unlike serialization, which clears it
        // below a matching node. As a result, only nodes whose own name contains the fragment get
        // "matchesFilters".
        highlightMatches(entity, nameFilter);

        // The end index is firstResult plus the rows returned, so firstResult 50 with 25 rows and
        // 120 matches gives "items 50-75/120".
        String rangeHeader = "items 0-0/0";
        if (totalRecords != 0) {
            int endRecord = firstResult + applications.size();
            rangeHeader = String.format("items %d-%d/%d", firstResult, endRecord, totalRecords);
        }

        return Response.ok()
            .header("Content-Range", rangeHeader)
            .header("Content-Type", "application/json")
            .entity(entity)
            .build();
    }

    /**
     * Recursively sets "matchesFilters" to true on nodes in the array and in their "children"
     * arrays. It does nothing when the filter is empty.
     */
    private void highlightMatches(JSONArray array, String nameFilter) throws JSONException {
        if (!nameFilter.isEmpty()) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(o, "name");
                if (StringUtils.containsIgnoreCase(name, nameFilter)) {
                    o.put("matchesFilters", true);
                }
                JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(o, "children");
                // Environment nodes have no "children" key, so recursion stops at them.
                if (children != null) {
                    highlightMatches(children, nameFilter);
                }
            }
        }
    }

    /**
     * Only the first value of a repeated parameter is used. A parameter that is present but not an
     * integer throws rather than falling back to the default.
     */
    private int getIntQueryParameter(MultivaluedMap<String, String> params, String param, int defaultValue) {
        if (params.containsKey(param)) {
            return Integer.parseInt(params.getFirst(param));
        }
        else {
            return defaultValue;
        }
    }

    /**
     * Builds one application node. Its children are its components, kept only when
     * includeComponent accepts them, and each component carries the application's environments.
     */
    private JSONObject serializeApplication(Application application, String nameFilter) throws Exception {
        List<Component> components = application.getComponentList();
        List<Environment> environments = application.getEnvironmentList();

        JSONObject json = new JSONObject();

        // When the application itself matches, all of its children are shown
        boolean applicationMatches = StringUtils.containsIgnoreCase(application.getName(), nameFilter);
        // If the filter is "web" and the application is "WebShop", the filter becomes "" and every
        // readable, non-deleted component and environment is kept.
        if (applicationMatches) {
            nameFilter = "";
        }

        JSONArray children = new JSONArray();
        for (Component c : components) {
            // A component whose own name does not match is still kept when any of the environments
            // would be kept under it.
            if (includeComponent(c, environments, nameFilter)) {
                children.put(serializeComponent(c, environments, nameFilter));
            }
        }

        json.put("objectType", "Application");
        json.put("id", application.getId());
        json.put("name", application.getName());
        json.put("propSheet", serializePropSheet(application.getPropSheet()));
        // Produces a map from action name to boolean for the current user. An action the resource
        // type does not define is left out.
        json.put("security", serializeSecurity(application, "Manage Properties"));
        json.put("children", children);

        return json;
    }

    /**
     * Builds one component node. A component whose name matches clears the filter, so all
     * readable, non-deleted environments of the application are listed under it.
     */
    private JSONObject serializeComponent(Component component, List<Environment> environments, String nameFilter) throws Exception {
        boolean componentMatches = StringUtils.containsIgnoreCase(component.getName(), nameFilter);
        if (componentMatches) {
            nameFilter = "";
        }

        JSONArray children = new JSONArray();
        for (Environment e : environments) {
            if (includeEnvironment(e, nameFilter)) {
                // Each environment node is built separately for each component, so the same
                // environment appears once per component.
                children.put(serializeEnvironment(e, component));
            }
        }

        JSONObject json = new JSONObject();

        json.put("objectType", "Component");
        json.put("id", component.getId());
        json.put("name", component.getName());
        json.put("children", children);

        return json;
    }

    private JSONObject serializeEnvironment(Environment environment, Component component) throws Exception {
        JSONObject componentJson = new JSONObject();
        componentJson.put("name", component.getName());
        componentJson.put("id", component.getId());

        JSONObject applicationJson = new JSONObject();
        // The application id comes from the environment itself and not from the tree above it.
        applicationJson.put("id", environment.getApplication().getId());

        JSONObject json = new JSONObject();
        json.put("objectType", "Environment");
        json.put("id", environment.getId());
        json.put("name", environment.getName());
        json.put("component", componentJson);
        json.put("application", applicationJson);
        json.put("propSheet", serializePropSheet(environment.getPropSheet()));
        json.put("security", serializeSecurity(environment, "Manage Properties", "Manage Base Resources"));

        return json;
    }

    /**
     * "versioned" is always true. "version" is the relative version taken from the sheet's
     * persistence data.
     */
    private JSONObject serializePropSheet(PropSheet propSheet) throws Exception {
        JSONObject json = new JSONObject();
        PersistenceData data = propSheet.getPersistenceData();

        json.put("versioned", true);
        json.put("path", data.getPath());
        json.put("versionCount", data.getVersionCount());
        json.put("version", data.getRelativeVersion());

        return json;
    }

    /**
     * Keys use action.getName() instead of the requested string, and a permission name that the
     * type cannot resolve is skipped.
     */
    private JSONObject serializeSecurity(UDSecured target, String... permissions) throws Exception {
        JSONObject json = new JSONObject();
        SecurityResourceType type = target.getResourceType();

        for (String p : permissions) {
            Action action = type.getActionByName(p);
            if (action != null) {
                json.put(action.getName(), userHasAction(target, action));
            }
        }

        return json;
    }

    /**
     * An admin always gets true and the "nobody" user always gets false. Only other users are
     * checked against the entity, and the admin check must come first.
     */
    private boolean userHasAction(UDSecured secured, Action action) {
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            return true;
        }

        if (UserLookup.isNobody(UserLookup.getUser())) {
            return false;
        }

        return secured.hasAction(action);
    }

    private boolean includeComponent(Component c, List<Environment> envs, String nameFilter) {
        // Unreadable or deleted components are dropped even when their name matches.
        if (!c.hasRead() || c.isDeleted()) {
            return false;
        }

        if (StringUtils.containsIgnoreCase(c.getName(), nameFilter)) {
            return true;
        }
        else {
            // The environment check runs with the same filter, so a match on any environment is
            // enough to keep a non-matching component.
            return envs.stream().anyMatch(e -> includeEnvironment(e, nameFilter));
        }
    }

    private boolean includeEnvironment(Environment e, String nameFilter) {
        // An empty filter keeps every readable, non-deleted environment.
        if (!e.hasRead() || e.isDeleted()) {
            return false;
        }
        return StringUtils.containsIgnoreCase(e.getName(), nameFilter);
    }

    /**
     * Only a case-insensitive "desc" sorts descending, and null or any other value sorts
     * ascending. Both directions ignore case.
     */
    private Order order(String key, String dir) {
        if ("desc".equalsIgnoreCase(dir)) {
            return Order.desc(key).ignoreCase();
        } else {
            return Order.asc(key).ignoreCase();
        }
    }
}
