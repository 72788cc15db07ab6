/*
 * Serves the /relay REST endpoints for listing, reading, editing and deleting relays, restarting
 * and upgrading them, downloading the relay upgrade jar, reading or clearing a relay's pinned
 * certificate, and running connectivity tests or log upload requests. Most handlers look a relay
 * up by UUID through the relay factory and answer 404 when the lookup returns null. Reads turn a
 * relay into JSON through the inherited toJSON, with getBasicJSON supplying the basic field set
 * from relayToJsonObject. Updates go through applyRelayJsonToRelay. Restart and upgrade share
 * performRelayActions, which screens each relay before running the action. The class keeps no
 * mutable state between requests.
 */
package com.torrotix.ds.web.rest.relay;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayControlManager;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.web.param.relay.RelayParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/relay")
public class RelayResource extends SecuredResource<Relay> {
    private static final Logger log = Logger.getLogger(RelayResource.class);

    /**
     * These keys name the fields that relayToJsonObject writes, and applyRelayJsonToRelay reads
     * the same keys back from update input, so renaming one changes the wire format in both
     * directions. On update, id, securityResourceId, endpointId, totalAgents and activeAgents are
     * never read, so they are output-only.
     */
    private static final String JSON_ATTR_ID = "id";
    private static final String JSON_ATTR_SECURITY_RESOURCE_ID = "securityResourceId";
    private static final String JSON_ATTR_DESCRIPTION = "description";
    private static final String JSON_ATTR_NAME = "name";
    private static final String JSON_ATTR_ENDPOINT_ID = "endpointId";
    private static final String JSON_ATTR_VERSION = "version";
    private static final String JSON_ATTR_HOSTNAME = "hostname";
    private static final String JSON_ATTR_RELAY_HOSTNAME = "relayHostname";
    private static final String JSON_ATTR_JMSPORT = "jmsPort";
    private static final String JSON_ATTR_STATUS = "status";
    private static final String JSON_ATTR_LAST_CONTACT = "lastContact";
    private static final String JSON_ATTR_TOTAL_AGENTS = "totalAgents";
    private static final String JSON_ATTR_ACTIVE_AGENTS = "activeAgents";
    private static final String JSON_ATTR_EXTENDED_SECURITY = "extendedSecurity";
    /**
     * Written from getCommMode in relayToJsonObject and never read on update.
     */
    private static final String COMM_TYPE_ATTR = "communicationVersion";

    /**
     * Builds a new instance on every call; no instance is cached.
     */
    public static RelayResource getInstance() {
        return new RelayResource();
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Resolves the secured object by id through the same factory lookup that the handlers
        // below use.
        return getRelayFactory().getRelay(id);
    }
    
    // ---- Relays List Methods ---- //
    /**
     * Gets the list of relays.
     * 
     * @return A JAX-RS Response with the list of Relays.
     * @throws Exception If there is a problem producing the response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRelaysList(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        // The filter is built from the servlet request and URI query, and its result and requested
        // output types drive the response format. Any failure is logged here and rethrown so that
        // the container produces the error response.
        try {
            DeployTableFilter<Relay> filter = getRelayFactory().getRelayList(request, uriInfo);
            Response rsp = toResponse(filter.getResult(), filter.getRequestedOutputTypes());

            return rsp;
        }
        catch (Exception e) {
            log.error("Error getting list of relays.", e);
            throw e;
        }
    }
    
    // ---- Relay Instance Methods ---- //
    /**
     * Gets a specific relay given its UUID.
     * 
     * @param relayParam The UUID of the relay.
     * @return A JAX-RS Response with the specified relay, or a 404 NOT FOUND if
     *         it could not be found.
     * @throws Exception If there is a problem processing the request.
     */
    @GET
    @Path("/{relayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRelayById(@PathParam("relayId") UUID relayParam) throws Exception {
        Relay relay = getRelayFactory().getRelay(relayParam);
        Response rsp = null;

        // A null lookup falls through to a plain-text 404 rather than an exception.
        if (relay != null) {
            try {
                // Both BASIC and SECURITY output are requested here, while the update response
                // below uses BASIC only. The extended security block is added to both after
                // conversion.
                JSONObject relayJSON = toJSON(relay, JSONOutputType.BASIC, JSONOutputType.SECURITY);
                relayJSON.put(JSON_ATTR_EXTENDED_SECURITY, getExtendedSecurityJSON(relay));
                rsp = Response.ok().entity(relayJSON).type(MediaType.APPLICATION_JSON).build();
            }
            catch (Exception e) {
                log.error("Error getting relay " + relayParam.toString() + ".", e);
                throw e;
            }
        } else {
            String msg = "No relay found with id  " + relayParam;
            rsp = Response.status(Response.Status.NOT_FOUND).entity(msg).type(MediaType.TEXT_PLAIN).build();
        }
        return rsp;
    }

    /**
     * Restarts relays
     *
     * @param ids - set of relay ids to restart
     * @return OK or a JSON error response
     * @throws JSONException
     */
    @PUT
    @Path("/restart")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restartRelays(@QueryParam("relayId") Set<UUID> ids) throws JSONException {
        // The bound method reference calls getRelayControlManager once, so one manager instance
        // handles every relay in this request.
        return performRelayActions(ids, getRelayControlManager()::restart);
    }

    /**
     * Gets the upgrade jar for the relay.
     *
     * @return A JAX-RS Response with the upgrade jar or a NOT FOUND if unable to find the jar.
     * @throws Exception If there is a problem processing the request.
     */
    @GET
    @Path("/upgradeJar")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getUpgradeJar() throws Exception {
        log.debug("Retrieved request for the relay upgrade jar!");
        Response result = null;
        // The jar location comes from UpgradeHelper and is wrapped through the file factory rather
        // than opened with java.io directly.
        File jarFile = FactoryLookup.getFileFactory().createFile(UpgradeHelper.getInstance().getRelayUpgradeJarLocation());
        if (jarFile.exists()) {
            // The open stream becomes the response entity for the JAX-RS runtime to write. The
            // attachment file name is fixed no matter what the file on disk is called.
            result = Response.ok(FactoryLookup.getFileFactory().createFileInputStream(jarFile), MediaType.APPLICATION_OCTET_STREAM)
                .header("content-disposition", "attachment; filename = air-agentrelay-upgrade.jar").build();
        } else {
            // A missing jar is logged with its absolute path and answered with an empty 404.
            log.error("Agent Relay Upgrade Jar not found in location : " + jarFile.getAbsolutePath());
            result = Response.status(Response.Status.NOT_FOUND).build();
        }
        return result;
    }

    /**
     * Upgrades relays
     *
     * @param ids = set of relay ids to upgrade
     * @return OK or a JSON error response
     * @throws JSONException
     */
    @PUT
    @Path("/upgrade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response upgradeRelays(@QueryParam("relayId") Set<UUID> ids) throws JSONException {
        // Runs the same screening as restart, but with the upgrade action.
        return performRelayActions(ids, getRelayControlManager()::upgrade);
    }

    /**
     * Update data elements of a relay and export them to a JSON format.
     * 
     * @param relayId The UUID of the relay requested for update.
     * @param input Attributes for updating the relay.
     * @return A JAX-RS Response with the updated relay.
     * @throws Exception If there is a problem processing the request
     */
    @PUT
    @Path("/{relayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRelayById(@PathParam("relayId") UUID relayId, String input) throws Exception {
        Relay relay = getRelayFactory().getRelay(relayId);
        Response rsp = null;

        if (relay != null) {
            try {
                // Malformed input makes this throw JSONException, which is logged and rethrown
                // below rather than turned into a 400 as deleteRelays does.
                JSONObject relayData = new JSONObject(input);
                
                // Only keys present in the input are applied, so an input of {} leaves every field
                // as it was, apart from the team mapping step.
                relay = applyRelayJsonToRelay(relayData, relay);
                // The response reflects the edited in-memory relay that applyRelayJsonToRelay
                // returned.
                JSONObject relayJSON = toJSON(relay, JSONOutputType.BASIC);
                relayJSON.put(JSON_ATTR_EXTENDED_SECURITY, getExtendedSecurityJSON(relay));
                
                rsp = Response.ok().entity(relayJSON).type(MediaType.APPLICATION_JSON).build();
            }
            catch (Exception e) {
                log.error("Error updating relay " + relayId.toString() + ".", e);
                throw e;
            }
        } else {
            String msg = "No relay found with id  " + relayId;
            rsp = Response.status(Response.Status.NOT_FOUND).entity(msg).type(MediaType.TEXT_PLAIN).build();
        }

        return rsp;
    }

    /**
     * Deletes the specified Relay.
     * 
     * @param relayId The UUID of the Relay to be deleted.
     * @return the success or error status for the relay.
     * @throws Exception If there is a problem processing the request.
     */
    @DELETE
    @Path("/{relayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRelayById(@PathParam("relayId") UUID relayId) throws Exception {
        // The lookup sits outside the try, and only JSONException is caught, so failures from the
        // factory pass straight through.
        Relay relay = getRelayFactory().getRelay(relayId);
        JSONObject relayRsp = new JSONObject();
        Response rsp;

        try {
            if (relay != null) {
                getRelayFactory().deleteRelay(relay);
                // The body maps the relay id to a status code, for example {"<id>": 200}, and a
                // missing relay gets the same shape with 404.
                relayRsp.put(relayId.toString(), Response.Status.OK.getStatusCode());
                rsp = Response.ok().entity(relayRsp).type(MediaType.APPLICATION_JSON).build();
            }
            else {
                relayRsp.put(relayId.toString(), Response.Status.NOT_FOUND.getStatusCode());
                rsp = Response.status(Response.Status.NOT_FOUND).entity(relayRsp).type(MediaType.APPLICATION_JSON).build();
            }
            return rsp;
        }
        catch (JSONException e) {
            log.error("Error deleting relay.", e);
            throw e;
        }
    }
    
    /**
     * Delete the specified relays.
     * 
     * @param input A JSON object whose "relayIds" array lists the String UUIDs of the Relays to be deleted.
     * @return A JAX-RS Response with a list of status for the relays.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRelays(String input) {
        // Each id in "relayIds" is handled in order and gets its own entry, so ["a","b"] with b
        // missing gives [{"a":200},{"b":404}] with an overall 200. Deletions done before a later
        // failure are not rolled back here.
        Response rsp;

        try {
            JSONObject inputJson = new JSONObject(input);
            JSONArray responseArray = new JSONArray();
            JSONArray relayIdsArray = inputJson.getJSONArray("relayIds");
            for (int i = 0; i < relayIdsArray.length(); i++) {
                String relayId = relayIdsArray.getString(i);
                Relay relay = getRelayFactory().getRelay(UUIDUtil.fromString(relayId));
                JSONObject relayRsp = new JSONObject();
                if (relay == null) {
                    relayRsp.put(relayId, Response.Status.NOT_FOUND.getStatusCode());
                }
                else {
                    relayRsp.put(relayId, Response.Status.OK.getStatusCode());
                    getRelayFactory().deleteRelay(relay);
                }
                responseArray.put(relayRsp);
            }
            
            rsp = Response.ok().entity(responseArray).type(MediaType.APPLICATION_JSON).build();
        }
        catch (JSONException e) {
            log.error("Error deleting relay(s).", e);
            // A body that is not JSON, or one without a "relayIds" array, ends here as a 400
            // carrying the parser message.
            rsp = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }

        return rsp;
    }

    @GET
    @Path("/{relayId}/certificate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCertificate(@PathParam("relayId") RelayParam relayParam) throws CertificateException, JSONException {
        // RelayParam turns the path segment into a Relay, and no null check is made on its value
        // here.
        Relay relay = relayParam.getValue();
        JSONObject result = new JSONObject();

        // A relay with no pinned certificate returns an empty object {}.
        if (relay.getPinnedPublicKeyCertificate() != null) {
            X509Certificate cert = new PublicKeyPinHelper(relay, false).getCertificate();

            result.put("subject", cert.getSubjectDN().getName());
            result.put("issuingAuthority", cert.getIssuerDN().getName());
            // Validity bounds are sent as epoch milliseconds from Date.getTime.
            result.put("notBefore", cert.getNotBefore().getTime());
            result.put("notAfter", cert.getNotAfter().getTime());
            // The fingerprint is the SHA-256 digest that X509CertificateHelper computes over the
            // certificate.
            result.put("fingerprint", new X509CertificateHelper(cert).getSHA256Fingerprint());
        }

        return result;
    }

    @DELETE
    @Path("/{relayId}/certificate")
    public void revokeCertificate(@PathParam("relayId") RelayParam relayParam) {
        // The permission check runs before the relay is resolved or its pin is touched.
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");

        Relay relay = relayParam.getValue();
        // Uses the same PublicKeyPinHelper construction as getCertificate and clears the stored
        // pin.
        new PublicKeyPinHelper(relay, false).clearCertificate();
    }

    @Override
    protected JSONObject getBasicJSON(Relay target) throws JSONException {
        // Supplies the basic field set that the inherited JSON conversion uses for relays.
        return relayToJsonObject(target);
    }

    /**
     * Runs a connectivity test on a web communication relay and returns a JSONObject
     * of the form { "log": ... } with the result of the test.
     */
    @PUT
    @Path("/{relayId}/connectionTest")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject runConnectivityTest(@PathParam("relayId") UUID id) throws Exception {
        Relay relay = getRelayFactory().getRelay(id);
        if (relay == null) {
            // A missing relay becomes a 404 through WebApplicationException. A non-web relay is
            // refused on the next check before any test runs.
            throw new WebApplicationException("Relay not found for id: " + id.toString(), 404);
        }
        if (!relay.isWeb()) {
            throw new TranslatableException("Only web communication relays can test connectivity");
        }
        // Whatever the manager returns is placed under the single key "log".
        return new JSONObject().put("log", getRelayControlManager().runConnectivityTest(relay));
    }

    @POST
    @Path("{relayId}/logs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response requestLogsFiles(@PathParam("relayId") UUID id) throws Exception {
        // Applies the same not-found and web-only guards as the connectivity test, with the same
        // message, before asking for a log upload. Success returns an empty 200.
        Relay relay = getRelayFactory().getRelay(id);
        if (relay == null) {
            throw new WebApplicationException("Relay not found for id: " + id.toString(), 404);
        }
        if (!relay.isWeb()) {
            throw new TranslatableException("Only web communication relays can test connectivity");
        }
        getRelayControlManager().requestLogUpload(relay);
        return Response.ok().build();
    }

    /**
     * Checks each relay in turn: a missing relay goes to notFound, a non-web relay to notWeb, and
     * one lacking "Edit Basic Settings" to notEdit. Each relay lands in at most one list, and only
     * relays that pass all three checks get the action. The action still runs for valid relays
     * when others fail. For ids {A,B}, with A valid and B missing, A is acted on and the reply is
     * 400 with {"notFound":["B"],"notWeb":[],"notEdit":[]}. An empty set returns 200 without
     * running anything.
     */
    private Response performRelayActions(Set<UUID> ids, Consumer<Relay> action) throws JSONException {
        JSONArray notFound = new JSONArray();
        JSONArray notWebComm = new JSONArray();
        JSONArray notEdit = new JSONArray();

        JSONObject result = new JSONObject();
        // The arrays are attached before the loop fills them, so the result object sees later
        // additions without being put again.
        result.put("notFound" , notFound);
        result.put("notWeb", notWebComm);
        result.put("notEdit", notEdit);

        //Determine which relays have an issue so that the action is not performed on them
        for (UUID id : ids ) {
            Relay relay = null;
            try {
                // A SecurityException from the lookup leaves relay null, so a relay the caller may
                // not read is reported as notFound instead of failing the whole request.
                relay = getRelayFactory().getRelay(id);
            } catch (SecurityException e) {
                log.debug("Error retrieving relay for id " + id, e);
            }
            if (relay == null) {
                notFound.put(id.toString());
                continue;
            }

            if (!relay.isWeb()) {
                // notWeb and notEdit list relay names, while notFound can only list the requested
                // id.
                notWebComm.put(relay.getName());
                continue;
            }

            if (!relay.hasAction("Edit Basic Settings")) {
                notEdit.put(relay.getName());
                continue;
            }

            //for others, perform the action passed in
            action.accept(relay);
        }

        // Any entry in any list turns the reply into a 400 carrying all three lists, even though
        // some actions may already have run.
        if( notFound.length() > 0 || notWebComm.length() > 0 || notEdit.length() > 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }

        return Response.ok().build();
    }

    // ---- Relay Utility Methods ---- //
    /**
     * Takes an attached object and creates a JSONObject, then sets all relevant fields to 
     * the JSONObject.
     * 
     * @param relayData - A Relay object to convert to JSON.
     * @return A JSONObject of the Relay or an empty JSONObject if the Relay did not exist.
     * @throws JSONException If there is a problem creating the JSONObject.
     */
    private JSONObject relayToJsonObject(Relay relayData) throws JSONException {
        // A null relay yields an empty object instead of an exception.
        JSONObject relayJson = new JSONObject();
        if (relayData != null) {
            relayJson.put(JSON_ATTR_ID, relayData.getId());
            relayJson.put(JSON_ATTR_SECURITY_RESOURCE_ID, relayData.getSecurityResourceId());
            relayJson.put(JSON_ATTR_DESCRIPTION, relayData.getDescription());
            relayJson.put(JSON_ATTR_NAME, relayData.getName());
            relayJson.put(JSON_ATTR_ENDPOINT_ID, relayData.getEndpointId());
            relayJson.put(JSON_ATTR_VERSION, relayData.getRelayVersion());
            relayJson.put(JSON_ATTR_HOSTNAME, relayData.getHostname());
            relayJson.put(JSON_ATTR_RELAY_HOSTNAME, relayData.getRelayHostname());
            relayJson.put(JSON_ATTR_JMSPORT, relayData.getJmsPort());
            relayJson.put(JSON_ATTR_STATUS, relayData.getStatus());
            relayJson.put(JSON_ATTR_TOTAL_AGENTS, relayData.getTotalAgents());
            // activeAgents is filled from getOnlineAgents.
            relayJson.put(JSON_ATTR_ACTIVE_AGENTS, relayData.getOnlineAgents());
            relayJson.put(JSON_ATTR_LAST_CONTACT, relayData.getLastContact());
            relayJson.put(COMM_TYPE_ATTR, relayData.getCommMode());
        }
        return relayJson;
    }
    
    /**
     * Applies the fields present in the JSONObject to the given Relay and saves its team mappings.
     * @param jsonObj - A JSONObject containing data about the relay to be transformed.
     * @param relayObj - The Relay object to be modified.
     * @return The edited Relay.
     * @throws Exception If there is a problem editing the Relay.
     */
    private Relay applyRelayJsonToRelay(JSONObject jsonObj, Relay relayObj) throws Exception {
        if (jsonObj.has(JSON_ATTR_DESCRIPTION)) {
            String description = JSONUtilities.getStringFromJsonObject(jsonObj, JSON_ATTR_DESCRIPTION);
            relayObj.setDescription(description);
        }
        if (jsonObj.has(JSON_ATTR_NAME)) {
            String name = JSONUtilities.getStringFromJsonObject(jsonObj, JSON_ATTR_NAME);
            relayObj.setName(name);
        }
        if (jsonObj.has(JSON_ATTR_VERSION)) {
            String relayVersion = JSONUtilities.getStringFromJsonObject(jsonObj, JSON_ATTR_VERSION);
            relayObj.setRelayVersion(relayVersion);
        }
        if (jsonObj.has(JSON_ATTR_HOSTNAME)) {
            String hostname = JSONUtilities.getStringFromJsonObject(jsonObj, JSON_ATTR_HOSTNAME);
            relayObj.setHostname(hostname);
        }
        if (jsonObj.has(JSON_ATTR_RELAY_HOSTNAME)) {
            String relayHostname = JSONUtilities.getStringFromJsonObject(jsonObj, JSON_ATTR_RELAY_HOSTNAME);
            relayObj.setRelayHostname(relayHostname);
        }
        if (jsonObj.has(JSON_ATTR_JMSPORT)) {
            // jmsPort is read as an integer, unlike the other fields, which are read as strings.
            int jmsPort = JSONUtilities.getIntegerFromJsonObject(jsonObj, JSON_ATTR_JMSPORT);
            relayObj.setJmsPort(jmsPort);
        }
        if (jsonObj.has(JSON_ATTR_STATUS)) {
            String status = JSONUtilities.getStringFromJsonObject(jsonObj, JSON_ATTR_STATUS);
            // The status text is mapped to a relay status through Relay.lookupRelayStatus before
            // it is set.
            relayObj.setStatus(Relay.lookupRelayStatus(status));
        }
        if (jsonObj.has(JSON_ATTR_LAST_CONTACT)) {
            // The value sent for lastContact is ignored, and its presence alone triggers
            // setLastContact().
            relayObj.setLastContact();
        }

        // Unlike the fields above, teamMappings is read whether or not the key is present, and the
        // result is always passed on to saveTeamMappings.
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(jsonObj, "teamMappings");
        saveTeamMappings(relayObj, teamMappings);
        
        return relayObj;
    }

    // ---- Factory Access ---- //
    /**
     * Get the Relay factory
     * @return Relay factory
     */
    private RelayFactory getRelayFactory() {
        // Fetched from FactoryLookup on every call rather than stored in a field.
        return FactoryLookup.getRelayFactory();
    }

    protected RelayControlManager getRelayControlManager() {
        // Returns a new manager on each call. It is protected, so a subclass can supply a
        // different manager for all the control actions.
        return new RelayControlManager();
    }
}
