/*
 * Exposes Java package management over REST under /javaPackage: uploading, listing, fetching,
 * deleting and marking packages as preferred, plus per-agent lookups of compatible packages. Each
 * mutating endpoint first calls requireManageJavaPackages, which turns a failed permission check
 * into a SecurityException. Each upload is handed to a JavaPackageUploader built for that request.
 * Reads and deletes go straight to JavaPackageFactory and, for stored files, to
 * CodestationService. The single-agent preferred-package lookup runs through the bulk endpoint as
 * a one-element list, so both share the same checks and response shape. The package-private
 * constructor injects the collaborators, and the public one wires the default lookups.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.subsys.deploy.java.JavaPackageFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.JavaPackageParam;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.jpackfp.JavaPackageFingerprinter;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * JAX-RS interface to Java packages.
 */
@Path("/javaPackage")
public class JavaPackageCLIResource {

    public final static JSONArray BULK_GET_PREFERRED_JAVA_PACKAGE_FOR_AGENT_JSON_TEMPLATE;
    static {
        try {
            // Built once when the class loads. A JSONException here surfaces as a
            // RuntimeException, which makes class initialization fail.
            BULK_GET_PREFERRED_JAVA_PACKAGE_FOR_AGENT_JSON_TEMPLATE = new JSONArray().put(
                    new JSONObject()
                    .put("agent", "Name or ID of the agent"));
        }
        catch (JSONException e) {
            throw new RuntimeException(e); // unlikely if the JSON API is sane
        }
    }

    /**
     * Collaborators are fixed at construction and are never null. No field holds per-request data.
     */
    private final JavaPackageFactory javaPackageFactory;
    private final CodestationService codestationService;
    private final SecuritySchemaHelper securitySchemaHelper;
    private final ResponseFactory responseFactory;
    private final JavaPackageUploaderFactory uploaderFactory;
    private final BulkRequestFactory bulkRequestFactory;

    /**
     * No-argument constructor used when the JAX-RS runtime creates the resource. It looks up the
     * package factory and the Codestation service separately for the resource and for the uploader
     * factory.
     */
    public JavaPackageCLIResource() {
        this(FactoryLookup.getJavaPackageFactory(),
                CodestationServiceLookup.get(),
                SecuritySchemaHelper.getInstance(),
                ResponseFactory.INSTANCE,
                new JavaPackageUploaderFactory(
                        FactoryLookup.getJavaPackageFactory(),
                        CodestationServiceLookup.get(),
                        JavaPackageFingerprinter.INSTANCE,
                        UDTxManagerReference.INSTANCE,
                        FilesWrapper.INSTANCE,
                        JavaPackageResponseFactory.INSTANCE),
                new BulkRequestFactory());
    }

    /**
     * Injection constructor. Every collaborator is required, and a null one fails here with a
     * NullPointerException rather than at first use.
     */
    JavaPackageCLIResource(
            JavaPackageFactory javaPackageFactory,
            CodestationService codestationService,
            SecuritySchemaHelper securitySchemaHelper,
            ResponseFactory responseFactory,
            JavaPackageUploaderFactory uploaderFactory,
            BulkRequestFactory bulkRequestFactory) {
        this.javaPackageFactory = Objects.requireNonNull(javaPackageFactory);
        this.codestationService = Objects.requireNonNull(codestationService);
        this.securitySchemaHelper = Objects.requireNonNull(securitySchemaHelper);
        this.responseFactory = Objects.requireNonNull(responseFactory);
        this.uploaderFactory = Objects.requireNonNull(uploaderFactory);
        this.bulkRequestFactory = Objects.requireNonNull(bulkRequestFactory);
    }

    @POST
    @Path("/addJavaPackage")
    @Summary("Upload a Java package.")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addJavaPackage(
            @Description("Custom package name (typically, the file name of the package). " +
                    "Limited to 100 characters from [-_.0-9a-zA-Z]. " +
                    "Certain names that have special meaning as file names such as \"..\" or \"COM1\" are rejected.")
            @QueryParam("name")
            String packageName,
            InputStream in)
    throws Exception {
        // The permission check runs before anything is read from the request stream, so an
        // unauthorized caller never causes a temp file or a database record to be created.
        requireManageJavaPackages();
        // Try-with-resources makes the uploader's close run on success and on failure alike. Close
        // deletes the temp file and restores the request transaction that the uploader ended in
        // its constructor.
        try (JavaPackageUploader uploader = uploaderFactory.create(packageName, in)) {
            uploader.upload();
            // The response is read before close runs. getResponse throws IllegalStateException if
            // upload did not complete.
            return uploader.getResponse();
        }
    }

    @GET
    @Path("/getJavaPackagesForAgent")
    @Summary("Get Java packages compatible with a specific agent.")
    @Produces(MediaType.APPLICATION_JSON)
    public List<JavaPackage> getJavaPackagesForAgent(
            @Required
            @Description("Name or ID of the agent")
            @QueryParam("agent")
            AgentParam agentParam) {
        // The agent is fetched with the METADATA hint because its OS and CPU are read from its
        // metadata.
        Agent agent = agentParam.fetch(AgentFactory.AgentFetchHint.METADATA).getValue();
        // An agent without the JAVA_DIST feature gets a bad-request error instead of a list.
        requireJavaDist(agent);
        AgentMetadata metadata = agent.getMetadata();
        return javaPackageFactory.getCompatiblePackages(metadata.getOsEnum(), metadata.getCpuEnum());
    }

    @GET
    @Path("/getPreferredJavaPackageForAgent")
    @Summary("Get the preferred Java package compatible with an agent.")
    @Description("This command gets the preferred Java package compatible with the platform of an agent. "
            + "If no such package is currently defined, then no content is returned.")
    @Produces(MediaType.APPLICATION_JSON)
    public JavaPackage getPreferredJavaPackageForAgent(
            @Required
            @Description("Name or ID of the agent")
            @QueryParam("agent")
            AgentParam agentParam) {
        // Routed through the bulk path as a one-element list, so single and bulk lookups apply the
        // same checks. A list with one request yields one response, at index 0.
        PreferredJavaPackageForAgentRequest req = bulkRequestFactory.createPreferredJavaPackageForAgentRequest(agentParam);
        PreferredJavaPackageForAgentResponse res = bulkGetPreferredJavaPackageForAgent(Collections.singletonList(req)).get(0);
        // actAsSingleton turns the sub-response into this endpoint's own result. Per the
        // description, that result has no content when the agent has no preferred package.
        return res.actAsSingleton();
    }

    @POST
    @Path("/bulkGetPreferredJavaPackageForAgent")
    @Summary("Get the preferred Java packages compatible with agents in bulk.")
    @Description("This command gets the preferred Java packages compatible with the platforms of a set of agents. "
            + "If no such package is currently defined for an agent, then no content is returned for the respective sub-request. "
            + "Individual sub-requests may succeed or fail independently. "
            + "A single request may contain up to 250 sub-requests.")
    @Template("BULK_GET_PREFERRED_JAVA_PACKAGE_FOR_AGENT_JSON_TEMPLATE")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public List<PreferredJavaPackageForAgentResponse> bulkGetPreferredJavaPackageForAgent(
            List<PreferredJavaPackageForAgentRequest> requests) {
        // Every sub-request's requirements are checked before any sub-request executes, so one
        // failing check rejects the whole batch before any lookup is done.
        requests.forEach(BulkRequest::checkRequirements);
        // Responses keep request order: element i answers request i, which is how a caller matches
        // results to agents.
        return requests.stream().map(BulkRequest::execute).collect(Collectors.toList());
    }

    @GET
    @Path("/getJavaPackage")
    @Summary("Get available Java packages.")
    @Produces(MediaType.APPLICATION_JSON)
    public JavaPackage getJavaPackage(
            @Required
            @Description("Name or ID of the java package")
            @QueryParam("package")
            JavaPackageParam pkgParam) {
        // Resolving the name or ID is done entirely by the parameter type; this method only
        // unwraps the result.
        return pkgParam.getValue();
    }

    @GET
    @Path("/getJavaPackages")
    @Summary("Get available Java packages.")
    @Produces(MediaType.APPLICATION_JSON)
    public List<JavaPackage> getJavaPackages() {
        // Returns every package regardless of platform.
        return javaPackageFactory.getPackages();
    }

    @DELETE
    @Path("/deleteJavaPackage")
    @Summary("Delete a java package.")
    public void deleteJavaPackage(
            @Required
            @Description("Name or ID of the java package")
            @QueryParam("package")
            JavaPackageParam pkgParam)
    throws Exception {
        requireManageJavaPackages();
        JavaPackage pkg = pkgParam.getValue();
        // The stored artifact set shares the package's ID and is removed first. If that call
        // throws, the database record stays in place and the package still appears in listings.
        codestationService.deleteArtifactSet(pkg.getId());
        javaPackageFactory.delete(pkg);
    }

    @POST
    @Path("/setPreferredJavaPackage")
    @Summary("Sets a package as preferred for its OS and CPU, unsetting the previously preferred package if there was one.")
    public void setPreferredJavaPackage(
            @Required
            @Description("Name or ID of the java package")
            @QueryParam("package")
            JavaPackageParam pkgParam)
    throws Exception {
        requireManageJavaPackages();
        JavaPackage pkg = pkgParam.getValue();
        // A package whose recorded size is zero or negative cannot be made preferred. For example,
        // sizeOnDisk 0 gives a bad-request error before the factory is called.
        if (pkg.getSizeOnDisk() <= 0) {
            throw responseFactory.createBadRequestException("package is unusable because it is zero size", null);
        }
        javaPackageFactory.setPreferred(pkg);
    }

    @POST
    @Path("/unsetPreferredJavaPackage")
    @Summary("Unsets a package as preferred for its OS and CPU, leaving no package as preferred.")
    public void unsetPreferredJavaPackage(
            @Required
            @Description("Name or ID of the java package")
            @QueryParam("package")
            JavaPackageParam pkgParam) {
        requireManageJavaPackages();
        JavaPackage pkg = pkgParam.getValue();
        // Unlike setPreferredJavaPackage, no size check applies here, so a zero-size package can
        // still be unset.
        javaPackageFactory.unsetPreferred(pkg);
    }

    /**
     * Shared gate for every mutating endpoint. The permission is identified by its literal action
     * name.
     */
    private void requireManageJavaPackages() {
        try {
            securitySchemaHelper.assertAction("Manage Java Packages");
        }
        catch (TranslatableException e) {
            // The checked TranslatableException becomes an unchecked SecurityException carrying
            // the translated message, which keeps it out of the endpoint signatures.
            throw new SecurityException(e.getTranslatedMessage(), e);
        }
    }

    private void requireJavaDist(Agent agent) {
        // A missing JAVA_DIST feature becomes a bad-request error with no cause attached.
        if (!agent.getFeatures().contains(Agent.Feature.JAVA_DIST)) {
            throw responseFactory.createBadRequestException(
                    "agent does not support this operation", null);
        }
    }
}
