/*
 * Offers REST endpoints for deployment requests: a filtered table, a single request, its
 * application process requests, its noncompliant resources, and a repeat that submits a new run.
 * The static toJSON wraps a deployment request's id around its root application process request,
 * which ApplicationProcessRequestResource renders in BASIC and LINKED form. Every endpoint that
 * takes an ID asserts read permission on the root request before doing anything else. Repeat also
 * asserts execute and builds the new request from that root.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.DeploymentRequestCompliancyReport;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.deploy.DeploymentRequestParam;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.inventory.CompliancyEntryResource;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/deploymentRequest")
public class DeploymentRequestResource {

    private static final Logger log = Logger.getLogger(DeploymentRequestResource.class);

    /**
     * @param deploymentRequest The DeploymentRequest to convert.
     * @return a JSONObject representing a DeploymentRequest
     */
    public static JSONObject toJSON(DeploymentRequest deploymentRequest) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", deploymentRequest.getId());
        result.put("rootRequest", ApplicationProcessRequestResource.getInstance().toJSON(
                deploymentRequest.getRootRequest(),
                JSONOutputType.BASIC,
                JSONOutputType.LINKED));
        return result;
    }

    @GET
    @Path("/table")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDeploymentRequests(@Context HttpServletRequest request) throws Exception {
        HibernateTableFilter<DeploymentRequest> filter =
                new HibernateTableFilter<DeploymentRequest>(request, DeploymentRequest.class);

        Criteria deploymentRequestCriteria = filter.createCriteria();
        // The root request and its calendar entry are join-fetched in the same query, so building
        // each row does not load them separately. createAlias uses an inner join by default, so
        // deployment requests whose root request has no calendar entry are excluded.
        deploymentRequestCriteria.createAlias("this.rootRequest", "rootRequest");
        deploymentRequestCriteria.setFetchMode("rootRequest", FetchMode.JOIN);
        deploymentRequestCriteria.createAlias("rootRequest.calendarEntry", "calendarEntry");
        deploymentRequestCriteria.setFetchMode("calendarEntry", FetchMode.JOIN);

        // Only deployment requests whose root request's environment is among the ids returned by
        // the environment factory's criteria are kept.
        DetachedCriteria environmentCriteria = FactoryLookup.getEnvironmentFactory()
                .generateDetachedCriteria(Environment.class, "environment");
        environmentCriteria.setProjection(Projections.property("environment.id"));

        deploymentRequestCriteria.add(Subqueries.propertyIn("rootRequest.environment", environmentCriteria ));

        QueryResult<DeploymentRequest> resultData = filter.getResult(deploymentRequestCriteria);

        // Only the "records" array is returned; the other contents of the QueryResult are not
        // included in the reply.
        JSONObject result = new JSONObject();
        JSONArray records = new JSONArray();
        for (DeploymentRequest processRequest : resultData.getResults()) {
            records.put(toJSON(processRequest));
        }

        result.put("records", records);
        return result;
    }

    @GET
    @Path("/{deploymentRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDeploymentRequest(
            @PathParam("deploymentRequestId") DeploymentRequestParam requestParam) throws Exception {
        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        // Read permission is checked before any JSON is built.
        applicationProcessRequest.assertRead();
        Environment environment = applicationProcessRequest.getEnvironment();

        JSONObject result = DeploymentRequestResource.toJSON(request);

        // The nested rootRequest object produced by toJSON is fetched back and given the
        // environment in BASIC and SECURITY form.
        JSONObject rootRequest = (JSONObject) result.get("rootRequest");
        rootRequest.put("environment", EnvironmentResource.getInstance().toJSON(environment,
                JSONOutputType.BASIC, JSONOutputType.SECURITY));

        return result;
    }

    @GET
    @Path("/{deploymentRequestId}/applicationProcessRequests")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getDeploymentRequestApplicationProcessRequests(
            @PathParam("deploymentRequestId") DeploymentRequestParam requestParam) throws Exception {
        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        applicationProcessRequest.assertRead();

        JSONArray result = new JSONArray();

        for (ApplicationProcessRequest appRequest : request.getApplicationProcessRequestList()) {
            result.put(ApplicationProcessRequestResource.getInstance().toJSON(appRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }

        return result;
    }

    /**
     * Get a list of all noncompliant resources and noncompliant entries for each.
     * @param requestParam the deployment request
     * @return a JSONArray of Resources that have noncompliant entries with those entries as children
     * @throws Exception if anything goes wrong
     */
    @GET
    @Path("/{deploymentRequestId}/noncompliancyByResource")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getDeploymentRequestNoncompliancyByResource(
            @PathParam("deploymentRequestId") DeploymentRequestParam requestParam) throws Exception {
        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        applicationProcessRequest.assertRead();

        // The report must be run before its noncompliant resources and missing versions can be
        // queried.
        CompliancyReport report = new DeploymentRequestCompliancyReport(request);
        report.run();

        JSONArray result = new JSONArray();

        Set<String> resourceIds = report.getNoncompliantResources();

        for (String resourceId : resourceIds) {
            // Resource ids come from the report as strings and are converted to UUIDs for lookup.
            Resource resource = getResourceFactory().getResourceForId(UUIDUtil.fromString(resourceId));
            JSONObject resourceJsonObject = ResourceAPIHelper.getInstance().toJSON(resource, JSONOutputType.BASIC);

            JSONArray entriesJsonArray = new JSONArray();

            List<CompliancyEntry> entries = report.getMissingVersionsForResource(resourceId);
            for (CompliancyEntry entry : entries) {
                entriesJsonArray.put(CompliancyEntryResource.getInstance().toJSON(entry));
            }

            // A resource with no missing-version entries is left out, so every returned resource
            // has a non-empty "children" array.
            if (entriesJsonArray.length() > 0) {
                resourceJsonObject.put("children", entriesJsonArray);

                result.put(resourceJsonObject);
            }
        }

        return result;
    }

    /**
     * This repeats a ProcessRequest
     * @return json object of the new response
     * @throws Exception Anything that goes wrong
     */
    @PUT
    @Path("/{deploymentRequestId}/repeat")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject repeatApplicationProcessRequest(
            @PathParam("deploymentRequestId") DeploymentRequestParam requestParam)
            throws Exception {

        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        applicationProcessRequest.assertRead();
        // Repeating requires both read and execute permission on the root request.
        applicationProcessRequest.assertExecute();

        ApplicationProcessRequestBuilder builder =
                new ApplicationProcessRequestBuilder(UserLookup.getUser(), request.getRootRequest());

        ApplicationProcessRequest newRequest;
        try {
            newRequest = DeployService.getInstance().submitApplicationProcessRequest(builder);
        } catch (UCDLicenseException e) {
            throw new TranslatableException(e.getMessage());
        } catch (SecurityException e) {
            log.debug("User had insufficient permissions to execute process", e);
            throw new TranslatableException("User has insufficient permissions to execute process.",
                    e).setStatus(403);
        }

        // Only the new request's id is returned.
        JSONObject result = new JSONObject();
        result.put("requestId", newRequest.getId());
        return result;
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
