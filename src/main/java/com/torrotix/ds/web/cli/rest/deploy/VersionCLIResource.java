/*
 * Exposes component-version operations as JAX-RS endpoints under /version for a command-line
 * client. Most methods resolve query parameters or a JSON body into Component and Version objects,
 * then delegate to VersionResource, the version factory, property sheets or
 * ZOSComponentVersionsUtils. A VersionParam is first given the optional ComponentParam, so that a
 * version name can be resolved inside that component, and only then is getValue() called.
 * Endpoints that create versions check maintenance mode first, and link and property edits assert
 * the component's "Manage Versions" action before changing anything. The restore endpoint drives
 * its own transaction through the TxManagerReference: it commits the un-archived flag before the
 * file work and marks the version archived again if anything fails.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.cleanup.ArtifactCleanupCLIHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTrigger;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.deploy.VersionWithLockParam;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.wadl.annotation.CLIOnly;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.InputFile;
import com.torrotix.ds.web.wadl.annotation.NotDocumented;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.SAXException;

@Path("/version")
@Summary("Resources for manipulating component versions.")
public class VersionCLIResource {
    /**
     * Written to only by deleteVersion, at debug level, when a version string that was not found
     * by name also fails to parse as a UUID.
     */
    private static final Logger log = Logger.getLogger(VersionCLIResource.class);
    public static final JSONObject CREATE_MANY_VERSIONS_JSON_TEMPLATE = new JSONObject();
    /**
     * Final but assigned in the static block rather than here, because its chained put calls can
     * throw the checked JSONException and must sit inside the try.
     */
    public static final JSONObject SET_VERSION_PROP_JSON_TEMPLATE;
    /**
     * Sample body for removeVersionLinkByName: a link name plus the version and component keys
     * that JSONResolver reads to find the version.
     */
    public static final JSONObject LINK_LOOKUP_TEMPLATE = new JSONObject();
    /**
     * Shape of one link. It is used on its own as the body template for addVersionLinkWithName and
     * is also nested as the sole sample element of the "links" array in the create-many template.
     */
    public static final JSONObject LINK_TEMPLATE = new JSONObject();
    
	@Context UriInfo uriInfo;
    /**
     * Creates one ArtifactCleanupCLIHelper per archiveVersion request, bound to that request's
     * component, version set and optional path.
     */
    private final ArtifactCleanupCLIHelper.ArtifactCleanupCLIHelperFactory artifactCleanupCLIHelperFactory;
    /**
     * Used only by restoreArtifacts, to commit, end and restart transactions around the file
     * extraction.
     */
    private final TxManagerReference txMan;

    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw. Any failure is rethrown unchecked, so the class fails to initialize instead of
        // running with half-filled templates.
        try {
            JSONObject mainObject = new JSONObject();
            mainObject.put("version", "Version name to create");
            mainObject.put("componentName", "Component name. If not specified componentId is required");
            mainObject.put("componentId", "Component identifier. If not specified componentName is required");

            // link JSON object
            LINK_TEMPLATE.put("name", "Link name");
            LINK_TEMPLATE.put("link", "Link url");
            LINK_TEMPLATE.put("isPriority", "Optional. If true, prioritize the link by placing it in the version page header for quicker access");

            // link JSON array
            mainObject.put("links", new JSONArray().put(LINK_TEMPLATE));
            
            // status JSON object
            JSONObject statusObject = new JSONObject();
            statusObject.put("name", "Status name");
            
            // Each status entry is an object with a "name" key. createManyVersions reads only that
            // key from each element.
            mainObject.put("status", new JSONArray().put(statusObject));
            
            // create JSONArray for deserializing by compatibility
            // and also to be just like the main JSONObject
            JSONArray wrappedArray = new JSONArray().put(mainObject);
            
            // The sample is stored under "wrappedArray" because createManyVersions accepts either
            // a bare JSON array or an object holding the array under exactly this key.
            CREATE_MANY_VERSIONS_JSON_TEMPLATE.put("wrappedArray", wrappedArray);

            // Documents the body of setVersionProperty. Of these keys only "name" and "version"
            // are enforced there as required.
            SET_VERSION_PROP_JSON_TEMPLATE = new JSONObject()
            		.put("version", "Name or ID of the version")
            		.put("component", "Name or ID of the component; this value is required if you specify the version name instead of ID")
            		.put("name", "Name of the property to set")
            		.put("value", "Value of the property to set (optional)")
            		.put("isSecure", "Whether the property is secure; the default is the current state of the property, or false if the property is not yet specified (optional)");
            
            LINK_LOOKUP_TEMPLATE.put("name", "Name of the link");
            LINK_LOOKUP_TEMPLATE.put("version", "Name or ID of the version");
            LINK_LOOKUP_TEMPLATE.put("component", "Name or ID of the component; this value is required if you specify the version name instead of ID");
        }
        catch (JSONException e) {
            // Turns the checked exception into an unchecked one. Thrown from a static initializer,
            // it surfaces as a class initialization failure.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Builds a new instance on every call with the default collaborators. Nothing is cached or
     * shared between calls.
     */
    public static VersionCLIResource getInstance() {
        return new VersionCLIResource();
    }
    
    /**
     * Wires the default helper factory and the shared UDTxManagerReference.INSTANCE through the
     * injecting constructor.
     */
    public VersionCLIResource() {
        this(new ArtifactCleanupCLIHelper.ArtifactCleanupCLIHelperFactory(), UDTxManagerReference.INSTANCE);
    }

    /**
     * Lets a caller supply both collaborators. The null checks run right after each assignment, so
     * construction fails with a NullPointerException and no method ever sees a null field.
     */
    public VersionCLIResource(ArtifactCleanupCLIHelper.ArtifactCleanupCLIHelperFactory artifactCleanupCLIHelperFactory, TxManagerReference txMan) {
        this.artifactCleanupCLIHelperFactory = artifactCleanupCLIHelperFactory;
        Objects.requireNonNull(artifactCleanupCLIHelperFactory);
        this.txMan = txMan;
        Objects.requireNonNull(txMan);
    }

    /**
     * Deletes versions from a component.
     * @param compPar The component to delete the versions from.
     * @param versionNameOrIdList The list of versions to delete.
     * @return an OK response holding the deletion status of each version
     * @throws Exception any exception
     */
    @PUT
    @Path("/deleteVersion")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete a version from a component")
	public Response deleteVersion(
	        @Description("Name or ID of the component") @QueryParam("component")  ComponentParam compPar,
	        @Required @Description("Name or ID of the version(s) to be deleted. This option can be repeated to delete multiple versions.") @QueryParam("version") List<String> versionNameOrIdList)
	    throws Exception {
	    // In the component branch every name is resolved before anything is deleted. For versions
	    // ["1.0", "bad"], the lookup of "bad" throws and "1.0" is left untouched.
	    List<VersionParam> versionsToDelete = new ArrayList<VersionParam>();
	    // With a component, each string is resolved right here. Without one, each string is
	    // wrapped unresolved and is only resolved by getValue() in the deletion loop.
	    if (compPar != null) {
	        Component component = compPar.getValue();
    	    for (String versionNameOrId : versionNameOrIdList) {
                // The string is first tried as a version name within the given component.
                Version ver = component.getVersion(versionNameOrId);
                // try to get version with id
                if (ver == null) {
                    try {
                        // If the name lookup fails, the string is tried as a UUID and looked up by
                        // ID through the version factory, not through the component.
                        UUID verUUID = UUIDUtil.fromString(versionNameOrId);
                        ver = getVersionFactory().getVersionForId(verUUID);
                    }
                    // unable to convert the string to a UUID. just use the name
                    // that is useful for error output
                    catch (IllegalArgumentException e) {
                        // A string that is neither a known name nor a valid UUID leaves ver null
                        // and falls through to the error below.
                        if (log.isDebugEnabled()) {
                            log.debug("Could not convert " + versionNameOrId + " to UUID.");
                        }
                    }

                    // Also reached when a valid UUID matches no version, because getVersionForId
                    // then leaves ver null.
                    if (ver == null) {
                        // The message names both the requested string and the component, so a
                        // mistyped name is easy to spot.
                        throw new TranslatableException("No version with name '%1' found for component '%2'.",
                                                        versionNameOrId, component.getName());
                    }
                }
    	        VersionParam verPar = new VersionParam(ver);
    	        versionsToDelete.add(verPar);
    	    }
	    }
	    else {
    	    for (String versionNameOrId : versionNameOrIdList) {
    	        VersionParam verPar = new VersionParam(versionNameOrId);
                versionsToDelete.add(verPar);
            }
	    }

	    // One status object per requested version, in the order the versions were given.
	    JSONArray versionStatuses = new JSONArray();
	    for (VersionParam versionParam : versionsToDelete) {
            // The Version is resolved before deletion, so its JSON can still be attached to the
            // status after VersionResource has deleted it.
            Version version = versionParam.getValue();

	        // VersionResource returns a status object for the deletion, and a "version" key
	        // holding the version's JSON is added to it before it joins the array.
	        JSONObject deleteCheck = VersionResource.getInstance().deleteVersion(versionParam);
	        deleteCheck.put("version", VersionResource.getInstance().toJSON(version));
            versionStatuses.put(deleteCheck);
	    }
        // Returns 200 with the whole array of per-version status objects.
        return Response.ok().entity(versionStatuses).build();
	}
    
    @PUT
    @Path("/addStatus")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Add a status to a version")
    public void addVersionStatus(
            @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component")  ComponentParam componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionWithLockParam versionParam,
            @Required @Description("Name of the status to apply") @QueryParam("status") String statusName) {
        // The component must be attached before VersionResource resolves the version. It may be
        // null when the version is given by ID.
        versionParam.setComponentParam(componentParam);
        
        // Adding the status is left entirely to VersionResource.addStatus. The lock-aware
        // VersionWithLockParam is passed straight through.
        VersionResource.getInstance().addStatus(versionParam, statusName);
    }

    @DELETE
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Remove a status from a version")
    public void removeVersionStatus(
            @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component")  ComponentParam componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam,
            @Required @Description("Name of the status to apply") @QueryParam("status") String statusName) {
        // Same resolution step as addVersionStatus, but with a plain VersionParam before
        // delegating to removeStatus.
        versionParam.setComponentParam(componentParam);
        
        VersionResource.getInstance().removeStatus(versionParam, statusName);
    }

    @POST
    @Path("/createVersion")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a component version")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public JSONObject createVersion(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
            @Required @Description("Name of the new version") @QueryParam("name") String name,
            @Description("Description of the new version") @QueryParam("description") String description,
            @Description("Type to use for the new version (incremental or full) - full is the default.") @QueryParam("type") String versionTypeString,
            @Description("A system parameter.  This should not be provided by the user or by user scripts.") @QueryParam("sourceConfigExecutionRecordId") String sourceConfigExecutionRecordId,
            @Description("Whether or not to mark this version as importing. Version marked as importing cannot be used in deployments. Default false") @QueryParam("importing") Boolean importing
    ) throws Exception {
        // Runs before any lookup or write, so nothing is created while maintenance mode is on.
        SystemConfiguration.getInstance().checkMaintenanceMode(
            "Unable to create version due to maintenance mode");

        // Resolves the required component by name or ID. The version name is checked next.
        Component component = componentParam.getValue();

        // validate arguments
        Validate.checkStringForTrailingOrLeadingWhiteSpace(name, "Name");
        
        // No initial properties are passed (null). The description, creator, type and importing
        // flag are set on the returned version afterwards.
        Version version = getVersionFactory().createVersion(
                component, name, null);
        
        version.setDescription(description);
        // When the source-config system parameter is present, it is an encrypted ID. It is
        // decrypted, parsed as a UUID and used to load the execution record, whose requesting user
        // becomes the creator.
        if (sourceConfigExecutionRecordId != null && sourceConfigExecutionRecordId.length() > 0) {
            String decryptedId = CryptStringUtil.decrypt(sourceConfigExecutionRecordId);
            UUID id = UUIDUtil.fromString(decryptedId);
            
            SourceConfigExecutionRecord record = FactoryLookup.getSourceConfigExecutionRecordFactory().
                    getExecutionRecordForId(id);

                 // If the record has no requesting user, this method leaves the creator unset. The
                 // current user is used only in the else branch.
                 if (record.getRequestingUser() != null) {
                     version.setCreatedByUser(record.getRequestingUser());
                 }
        } else {
            // A normal request records the calling user as the creator.
            version.setCreatedByUser(UserLookup.getUser());
        }
        
        // Set the version's type if it was passed in
        if (versionTypeString != null) {
            // The type is upper-cased before valueOf, so "incremental" becomes INCREMENTAL. A
            // value that matches no constant makes valueOf throw IllegalArgumentException.
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }

        // Only an explicit true or false changes the flag. An omitted parameter leaves whatever
        // createVersion set.
        if (importing != null) {
            version.setImporting(importing);
        }
        if (!version.isImporting()) {
            runDeploymentTriggers(version);
        }
 
        // The response carries both the BASIC and the EXTENDED JSON forms of the new version.
        return VersionResource.getInstance().toJSON(
            version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    @POST
    @Path("/finishedImporting")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Mark a version as completed importing")
    @Description("Mark a version as completed importing so it is available for use in deployments")
    public Response finishedImporting(
            @Required @Description("Name or id of version") @QueryParam("version") VersionParam verParam,
            @Description("Name or id of the component. This is required if version name is used") @QueryParam("component") ComponentParam compParam) {
        
        // The component is attached only when given, so a version name needs it and a version ID
        // does not.
        if (compParam != null) {
            verParam.setComponentParam(compParam);
        }
        
        Version ver = verParam.getValue();
        // Clearing the flag is the whole operation. The version then stays in place with importing
        // false.
        ver.setImporting(false);
        runDeploymentTriggers(ver);
                
        // Returns 204 with no body.
        return Response.noContent().build();
    }

    /** A version ready for deployments runs the process of each deployment trigger on its component. */
    private void runDeploymentTriggers(Version version) {
        for (DeploymentTrigger trigger : FactoryLookup.getDeploymentTriggerFactory().getDeploymentTriggers(version.getComponent())) {
            DeployService.getInstance().submitApplicationProcessRequest(trigger, version);
        }
    }
    
    @POST
    @Path("/createManyVersions")
    @Summary("Create multiple component versions")
    @Template("CREATE_MANY_VERSIONS_JSON_TEMPLATE")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public void createManyVersions(String versionList) throws Exception {
        // Checked once, before the body is parsed, so no version in the batch is created during
        // maintenance mode.
        SystemConfiguration.getInstance().checkMaintenanceMode("Unable to create versions due to maintenance mode");
        
        JSONArray jsonArray;
        try {
            // The bare-array form is tried first.
            jsonArray = new JSONArray(versionList);
        } // if it's not an array we may have a jsonObject which has the property wrappedArray
        //  which is a jsonArray.
        catch(Exception e) {
            // Fallback for the wrapped form. If the body is neither an array nor an object with
            // "wrappedArray", this second parse or getJSONArray throws.
            JSONObject contents = new JSONObject(versionList);
            jsonArray = contents.getJSONArray("wrappedArray");
        }
        
        // Each element is handled on its own and creates one version, in array order.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject submittedJson = jsonArray.getJSONObject(i);
            String versionNm = JSONUtilities.getStringFromJsonObject(submittedJson, "version");
            String componentNm = JSONUtilities.getStringFromJsonObject(submittedJson, "componentName");
            String componentId = JSONUtilities.getStringFromJsonObject(submittedJson, "componentId");
            Component component = null;
            // componentId wins when both keys are present. componentName is used only when
            // componentId is absent.
            if (componentId != null) {
                component = getComponentFactory().getComponentForId(
                        JSONUtilities.attemptUUIDConversion(componentId));
            } else {
                component = getComponentFactory().getComponentForName(componentNm);
            }
            JSONArray linksJSONArray = JSONUtilities.
                    getJsonArrayFromJsonObject(submittedJson, "links");
            // Links are keyed by name, so for two entries named "a" with links "x" then "y", "a"
            // ends up pointing to "y".
            Map<String, String> linksMap = new HashMap<String, String>();
            // Holds the names of links flagged as priority. A name stays here if any of its
            // duplicate entries was flagged.
            Set<String> prioritizedLinks = new HashSet<String>();
            if(linksJSONArray != null && linksJSONArray.length() > 0) {
                for (int j = 0; j< linksJSONArray.length(); j++) {
                    JSONObject linkJSON = linksJSONArray.getJSONObject(j);
                    String name = JSONUtilities.getStringFromJsonObject(linkJSON, "name");
                    String link = JSONUtilities.getStringFromJsonObject(linkJSON, "link");
                    Boolean isPriority = JSONUtilities.getBooleanFromJsonObject(linkJSON, "isPriority");
                    // Only an explicit true marks the link as priority. A missing or false
                    // isPriority does not.
                    if (Boolean.TRUE.equals(isPriority)) {
                        prioritizedLinks.add(name);
                    }
                    linksMap.put(name, link);
                }
            }
            
            JSONArray submitJSONArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "status");
            // Status names are collected in the order given and passed to the factory with the
            // links.
            List<String> statusList = new ArrayList<String>();
            if(submitJSONArray != null && submitJSONArray.length() > 0) {
                for (int j = 0; j< submitJSONArray.length(); j++) {
                    statusList.add(JSONUtilities.getStringFromJsonObject(
                            submitJSONArray.getJSONObject(j), "name"));
                }
            } 
            // Initial properties are null, as in createVersion. Links, priority names and statuses
            // go to the factory in one call.
            getVersionFactory().createVersion(component, versionNm, 
                                    null, linksMap, prioritizedLinks, statusList);
        }
    }

    @POST
    @Path("/copyVersion")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Copy a component version with all of its properties")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name. Artifacts are not copied to the created component version.")
    public JSONObject copyVersion(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
            @Required @Description("Name of the new version") @QueryParam("name") String name,
            @Required @Description("Name of the version to copy") @QueryParam("from") String from,
            @Description("Description of the new version") @QueryParam("description") String description,
            @Description("Type to use for the new version (incremental or full); the default is the default version type for the component") @QueryParam("type") String versionTypeString
    ) throws Exception {
        // Same maintenance-mode gate as createVersion, applied before the source version is read.
        SystemConfiguration.getInstance().checkMaintenanceMode(
            "Unable to create version due to maintenance mode");

        Component component = componentParam.getValue();

        // "from" is resolved only as a version name within the component, through
        // component.getVersion.
        Version origVersion = component.getVersion(from);
        if (origVersion == null) {
            throw new TranslatableException("No version with name '%1' found for component '%2'.",
                                            from, component.getName());
        }
        Map<String, String> props = new HashMap<String, String>();
        // Only the direct property values of the source version are copied, by name and raw value.
        // Artifacts are not copied.
        PropSheet origPS = origVersion.getComponentPropSheet();
        if(origPS != null) {
            List<PropValue> listPV = origPS.getDirectPropValueList();
            for (PropValue pv : listPV) {
                // A raw value is copied as stored. A later entry with the same name would
                // overwrite an earlier one in the map.
                props.put(pv.getName(), pv.getRawValue());
            }
        }
        
        // The copied properties go in at creation rather than being set one by one afterwards.
        Version version = getVersionFactory().createVersion(component, name, props);
        
        // The description is set even when null. Nothing from the source version's description is
        // carried over.
        version.setDescription(description);
       // Set the version's type if it was passed in
        if (versionTypeString != null) {
            // Same upper-case parse as createVersion. When omitted, the type stays as the factory
            // set it.
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }
        
        return VersionResource.getInstance().toJSON(
            version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    /**
     * @return JSON representation of the version created
     */
    @POST
    @Path("/createZOSVersion")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a version for a z/OS package")
    @Description("This command creates version files based on a packageManifest.xml. No files are uploaded for security reasons.")
    @NotDocumented
    public JSONObject createZOSVersion(
            @Required @Description("Name or ID of the component.") @QueryParam("component") ComponentParam componentParam,
            @Required @Description("Name of the version to be created.") @QueryParam("version") String versionString,
            @Description("Type of version e.g. (INCREMENTAL or FULL).") @QueryParam("type") String versionTypeString,
            @Description("Type of repository e.g. ('CODESTATION' or 'HFS').") @QueryParam("repositoryType") String repositoryType,
            @Required @Description("The Package Manifest file (e.g. packageManifest.xml).") @QueryParam("file") String packageManifest,
            @Description("Whether or not to mark this version as importing. Version marked as importing cannot be used in deployments. Default false") @QueryParam("importing") Boolean importing,
            InputStream input
    ) throws Exception {
        // Maintenance mode is checked before the version is created or the input stream is read.
        SystemConfiguration.getInstance().checkMaintenanceMode(
            "Unable to create version due to maintenance mode");

        // The component must resolve before the version can be created in it.
        Component component = componentParam.getValue();
        
        // create the version --- Do not check for trailing or leading white space
        Version version = getVersionFactory().createVersion(component, versionString, new HashMap<String,String>());
        // Only an explicit value changes the importing flag.
        if (importing != null) {
            version.setImporting(importing);
        }
        // Set the version's type if it was passed in
        if (versionTypeString != null) {
            // The type is upper-cased and parsed exactly as in createVersion.
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }
        
        //Check to see if a repositoryType property exists. If not, create it and set its default value
        if(null == repositoryType) repositoryType = "CODESTATION";
        // The repository type is stored as a version property named "ucd.repository.type". Its
        // definition is first ensured on the component's version property sheet definition.
        PropSheet versionProps = version.getComponentPropSheet();
        // When the definition is missing, it is added while the current user is switched to the
        // system user, so the addition runs as the system user rather than the caller.
        if(versionProps.getPropSheetDef().getPropDef("ucd.repository.type") == null) {            
            // The caller is saved so the finally block can put them back even if adding the
            // definition throws.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                PropSheetDef componentVersionPropSheetDef =
                                 version.getComponent().getVersionPropSheetDef();
                PropDef newPropDef = new PropDef(
                                           componentVersionPropSheetDef,
                                           "ucd.repository.type");
                newPropDef.setLabel("ucd.repository.type");
                // The definition's default is "CODESTATION", the same value used above when
                // repositoryType is null.
                newPropDef.setDefaultValue("CODESTATION");
                newPropDef.setDescription("Do not modify or delete");
                // The definition is added at component level, so it then exists for every version
                // of this component.
                componentVersionPropSheetDef.addPropDef(newPropDef);
            }
            finally {
                // Restore the original user
                UserLookup.setUser(currentUser);
            }
        }
        // Set after the definition is ensured. Without a repositoryType parameter this is
        // "CODESTATION".
        versionProps.setPropValue("ucd.repository.type", repositoryType);
        
        
        // read the package manifest
        String pkgManifestString = buildPackageManifestStringFromInputStream(
                input, ZOSComponentVersionsUtils.getZosVersionPackageFileEncoding());
                
        //Build artifact sets
        buildCodestationArtifactSet(version, pkgManifestString);
          
        // Returned with VersionResource's default JSON form, with no output types passed, unlike
        // createVersion.
        return VersionResource.getInstance().toJSON(version);
    }



    /**
     * Thin protected wrapper around the static utility, so a subclass can replace how the artifact
     * set is built from the manifest.
     */
    protected void buildCodestationArtifactSet(Version version,
            String pkgManifestString) throws IOException,
            ParserConfigurationException, SAXException {
        
        ZOSComponentVersionsUtils.buildCodestationArtifactSet(version, pkgManifestString);
    }
    
    /**
     * Protected wrapper, so a subclass can change how the request stream becomes a manifest
     * string. createZOSVersion supplies the encoding from ZOSComponentVersionsUtils.
     */
    protected String buildPackageManifestStringFromInputStream(
            InputStream input, Charset encoding) throws IOException {
        return ZOSComponentVersionsUtils.buildPackageManifestStringFromInputStream(input, encoding);
    }
    

    /**
     * Adds a link to the specified component version.
     * 
     * @param versionParam The version to add the link to.
     * 
     * @param linkName The name of the link.
     * 
     * @param link The url of the link.
     * 
     * @throws Exception If an error occurs.
     * 
     */
    @PUT
    @Path("/addLink")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Add a link on a version")
    @Description("This command adds an external link on the specified component version.")
    public void addVersionLink(
            @Description("Name or ID of the component. This value is required if you specify a version name instead of an ID") @QueryParam("component")  ComponentParam componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam,
            @Required @Description("Name of the link to add") @QueryParam("linkName") String linkName,
            @Required @Description("Value of the link to add") @QueryParam("link") String link,
            @Description("Optional. If true, prioritize the link by placing it in the version page header for quicker access") @QueryParam("isPriority") Boolean isPriority
            ) throws Exception {
        // The optional component must be attached before getValue, so that a version name resolves
        // within it.
        versionParam.setComponentParam(componentParam);
        Version version = versionParam.getValue();
        // Permission is checked on the version's own component, which is the same one only if the
        // component parameter matched.
        Component component = version.getComponent();

        // assert security permission
        component.assertAction("Manage Versions");

        // A null isPriority counts as false.
        version.addLink(linkName, link, Boolean.TRUE.equals(isPriority));
    }
    
    /**
     * Removes a link to the specified component version.
     *
     * @param versionParam The version to remove the link from.
     *
     * @param linkName The name of the link.
     *
     * @throws Exception If an error occurs.
     *
     */
    @DELETE
    @Path("/removeLink")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Remove a link from a version")
    public void removeVersionLink(
            @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component")  ComponentParam componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam,
            @Required @Description("Name of the link to remove") @QueryParam("linkName") String linkName
            ) throws Exception {
        // Resolution follows the same pattern as addVersionLink: component first, then the
        // version.
        versionParam.setComponentParam(componentParam);
        Version version = versionParam.getValue();
        Component component = version.getComponent();

        // assert security permission
        component.assertAction("Manage Versions");

        // Removal is left to Version.removeLink, after the same "Manage Versions" check as adding.
        version.removeLink(linkName);
    }

    /**
     * Adds a link to the specified component version.
     * 
     * @param versionParam The version to add the link to.
     * 
     * @param submittedJson The link's name, url and optional priority flag.
     * 
     * @throws Exception If an error occurs.
     */
    @PUT
    @Path("/addLinkWithName")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Add a link on a version")
    @Description("This command adds an external link on the specified component version.")
    @Template("LINK_TEMPLATE")
    public void addVersionLinkWithName(
            @Description("Name or ID of the component. This value is required if you specify a version name instead of an ID") @QueryParam("component")  ComponentParam componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam,
                JSONObject submittedJson
    ) throws Exception {
        // The version is resolved and the permission asserted before the body is read.
        versionParam.setComponentParam(componentParam);
        
        Version version = versionParam.getValue();
        Component component = version.getComponent();

        // assert security permission
        component.assertAction("Manage Versions");
        
        // The body keys match LINK_TEMPLATE: name, link and an optional isPriority.
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String url = JSONUtilities.getStringFromJsonObject(submittedJson, "link");
        Boolean isPriority = JSONUtilities.getBooleanFromJsonObject(submittedJson, "isPriority");
        // As in addVersionLink, only an explicit true in the body prioritizes the link.
        version.addLink(name, url, Boolean.TRUE.equals(isPriority));
    }
    
    @POST
    @Path("/removeLinkByName")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Remove a link from a version")
    @Template("LINK_LOOKUP_TEMPLATE")
    public void removeVersionLinkByName(JSONObject submittedJson) throws Exception {
    	// The version is resolved from the body's "version" and "component" keys, as laid out in
    	// LINK_LOOKUP_TEMPLATE.
    	JSONResolver resolver = new JSONResolver(submittedJson);
    	Version version = resolver.getVersion();
    	if (version == null) {
    	    throw new RuntimeException("Component is required if version name is given.");
    	}
    	
        Component component = version.getComponent();

        // assert security permission
        component.assertAction("Manage Versions");

        // The link name comes from the same body, after the permission check on the version's
        // component.
        final String linkName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        version.removeLink(linkName);
    }
 
    /**
     * Lists the component version links for the specified version.
     * 
     * @param versionParam The version to list the links for.
     *
     * @return Returns the links of the version.
     *
     * @throws Exception If an error occurs.
     *
     */
    @GET
    @Path("/getLinks")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List links on a version")
    @Description("This command lists all links that are associated with a specified component version.")
    public JSONArray getVersionLinks(
            @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component")  ComponentParam componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam
            ) throws Exception {
        // Attaching the component lets a version name resolve. Listing is left to
        // VersionResource.getLinks.
        versionParam.setComponentParam(componentParam);
        return VersionResource.getInstance().getLinks(versionParam);
    }
    
    /**
     * List the propValues of a version of a component.
     * @param versionParam
     * @return a JSONArray containing all property names/values of the version of the component.
     * @throws Exception
     */
    @GET
    @Path("/versionProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List the properties on a component version")
    public JSONArray getVersionProperties(
            @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component")  ComponentParam componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam
            ) throws Exception {
        // The component is attached so a version name resolves within it.
        versionParam.setComponentParam(componentParam);
        
        Version version = versionParam.getValue();
        // The version's values sit on its component property sheet, which PropSheetResource turns
        // into a JSON array.
        PropSheet versionProps = version.getComponentPropSheet();
        return PropSheetResource.getInstance().getPropValues(versionProps);
    }
    
    @PUT
    @Path("/versionProperties")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a property on a component version")
    @Template("SET_VERSION_PROP_JSON_TEMPLATE")
    public JSONObject setVersionProperty(String input) throws Exception {
        // An empty body is rejected before the JSON is parsed.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        // Only "name" and "version" are required. "component" is needed only when "version" is a
        // name.
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "version");
        
        String versionString = JSONUtilities.getStringFromJsonObject(inputJson, "version");
        String componentString = JSONUtilities.getStringFromJsonObject(inputJson, "component");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // A fresh object carries just the version and component keys that JSONResolver reads.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component",componentString);
        
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        
        // A null result is reported as a missing component, the case where a version name was
        // given without one.
        if (version == null) {
            throw new RuntimeException("Component is required if version name is given.");
        }
        
        // Permission is asserted on the resolved version's component before any definition or
        // value changes.
        Component component = version.getComponent();

        // assert security permission
        component.assertAction("Manage Versions");

        // get prop sheet and find the prop def
        PropSheet versionProps = version.getComponentPropSheet();
        // If the component's version definitions lack this property name, a definition must be
        // added before a value can be set.
        if (versionProps.getPropSheetDef().getPropDef(propName) == null) {
            
            // Treated as unlocked only when the definition handle reports version -1. With any
            // other version and integrity enforcement on, the request is refused. With enforcement
            // off, the definition is added anyway.
            boolean propSheetDefUnlocked = versionProps.getPropSheetDefHandle().getVersion() == -1;
            boolean enforcingDeployedVersionIntegrity = SystemConfiguration.getInstance().isEnforceDeployedVersionIntegrity();
            if (!propSheetDefUnlocked && enforcingDeployedVersionIntegrity) {
                throw new RuntimeException("Property cannot be set because no property with " +
                                           "that name exists and new properties cannot be " +
                                           "added to a version after the version has been deployed.");
            }
            
            // add a prop def for the new property to the component's version prop sheet def
            PropSheetDef componentVersionPropSheetDef = version.getComponent().getVersionPropSheetDef();
            // The new definition gets only a label equal to its name. It is added at component
            // level, so every version of the component gains it.
            PropDef newPropDef = new PropDef(componentVersionPropSheetDef, propName);
            newPropDef.setLabel(propName);
            componentVersionPropSheetDef.addPropDef(newPropDef);
        }
        
        // set the prop value
        PropValue propValueObject = versionProps.getPropValueObject(propName);

        // isSecure resolves in order: the explicit request value, then the existing value's flag,
        // then false. A property already stored as secure stays secure when the request omits
        // isSecure.
        if (isSecure == null) {
            if (propValueObject != null) {
                isSecure = propValueObject.isSecure();
            }
            else {
                isSecure = false;
            }
        }
        // A missing value is stored as an empty string rather than rejected.
        if (propValue == null) {
            propValue = "";
        }
        // The setter matches the resolved flag. The returned PropValue is what the response is
        // built from.
        if (isSecure) {
            propValueObject = versionProps.setSecurePropValue(propName, propValue);
        }
        else {
            propValueObject = versionProps.setPropValue(propName, propValue);
        }
        // Returns the stored value in BASIC JSON form.
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }

    /**
     * Get the component version property definitions.
     */
    @GET
    @Path("/versionPropDefs")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List the version property definitions for a component")
    @Description("These properties are available to each version of the component.")
    public JSONArray getComponentVersionPropDefs(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam) throws Exception {
        
        // Only the component is needed. The definitions come from its version property sheet
        // definition.
        Component component = componentParam.getValue();
        
        PropSheetDef psDef = component.getVersionPropSheetDef();

        // convert to json and return
        return new PropDefResource().toJSON(psDef.getPropDefList(), new JSONOutputFormatter[]{JSONOutputType.BASIC});
    }

    /**
     * Delete a component version property.
     */
    @DELETE
    @Path("/versionPropDefs")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete a component version property")
    public void deleteComponentVersionPropDef(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
            @Required @Description("Name of the property to delete") @QueryParam("name") String propName) throws Exception {
        
        // assert security permission
        Component component = componentParam.getValue();
        // Permission is asserted before the definition is looked up or removed.
        component.assertAction("Manage Versions");

        // find the prop def
        PropSheetDef psDef = component.getVersionPropSheetDef();
        // The definition is looked up by name on the component's version definition sheet.
        PropDef propDef = psDef.getPropDef(propName);

        // Removing from the component-level definition sheet affects every version of the
        // component.
        psDef.removePropDef(propDef);
    }

    /**
     * Get the link associated with the specified name.
     * 
     * @param versionParam The version to look for the link on.
     * 
     * @param linkName The name of the link.
     * 
     * @return Returns the link.
     * 
     * @throws Exception If an error occurs.
     * 
     */
    @GET
    @Path("/getLink")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get a link on a component version")
    public JSONObject getVersionLink(
            @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component")  ComponentParam  componentParam,
            @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam    versionParam,
            @Required @Description("Name of the link") @QueryParam("linkName") String  linkName
            ) throws Exception {
        // The component is attached before resolution, as in the other link endpoints.
        versionParam.setComponentParam(componentParam);

        Version version = versionParam.getValue();
        // The link's value is read by name from the resolved version.
        String link = version.getLink(linkName);
        Set<String> prioritizedLinks = version.getPrioritizedLinks();
        JSONObject result = new JSONObject();
        result.put("name", linkName);
        result.put("value", link);
        // Priority is derived from membership in the version's prioritized-link set, not read from
        // the link itself.
        result.put("isPriority", prioritizedLinks.contains(linkName));
        return result;
    }
    
    /**
     * Add files to a version.
     * @param versionString
     * @param baseDir
     * The directory to upload
     * @param offset
     * The location in the version to place the files
     * @param includes
     * @param excludes
     * @param input
     * The local files that are being given to us over HTTP
     */
    @POST
    @Path("/addFiles")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Upload files to a version")
    @CLIOnly
    public void addVersionFiles(
        @Description("Name/ID of the component (Only required if not using version ID)") @QueryParam("component")  String componentString,
        @Required @Description("Name/ID of the version") @QueryParam("version") String versionString,
        @Required @Description("Local base directory for upload. All files inside this will be sent.") @QueryParam("base") String baseDir,
        @Description("Target path offset (the directory in the version files to which these files should be added)") @QueryParam("offset") String offset,
        @Description("An include file pattern for selecting files to add (may be repeated)") @QueryParam("include") String includes,
        @Description("An exclude file pattern for excluding files (may be repeated). Overrides includes.") @QueryParam("exclude") String excludes,
        @Description("Saves execute bits for files.") @QueryParam("saveExecuteBits") boolean saveExecuteBits,
        InputStream input) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Downloads component version artifacts.
     * 
     * @param versionParam The component version for which to download artifacts.
     * 
     * @param location The directory on the server to which to save the artifacts. The server must have the permissions necessary
     * to create files in this location.
     * 
     * @throws Exception If an error occurs.
     * 
     */
    @GET
    @Path("/downloadArtifacts")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Download the artifacts of a component version")
    @Description("This command exports the artifacts of a component version into an archive file.")
    public Response downloadVersionArtifacts(
        @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") ComponentParam componentParam,
        @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam,
        @Required @Description("Path to download the artifacts to. You must have permission to create files in this location.") @QueryParam("location") String location,
        @Description("Optional path to an individual version artifact to download. If specified, only that file will be downloaded.") @QueryParam("singleFilePath") String singleFilePath,
        @Description("Optional character encoding to determine the file names of the artifacts. Defaults to the encoding of the file system.") @QueryParam("encoding") String encoding
        ) throws Exception {
        // Assigned in exactly one of the two branches below.
        Response result = null;
        versionParam.setComponentParam(componentParam);
        Version version = versionParam.getValue();
        // A non-empty singleFilePath downloads that one artifact. A null or empty one downloads
        // all artifacts, using the optional encoding.
        if (!StringUtils.isEmpty(singleFilePath)) {
            result = VersionResource.getInstance().downloadVersionArtifact(new VersionParam(version), singleFilePath);
        }
        else {
            // The all-artifacts call gets a new VersionParam built from the ID string, which
            // resolves without component context.
            result = VersionResource.getInstance().downloadAllVersionArtifacts(new VersionParam(version.getId().toString()), encoding);
        }
        return result;
    }
    
    /**
     * Gets a version ID for the given component and version.
     * 
     * @param componentParam The name or ID of the component.
     * 
     * @param versionParam The name or ID of the version.
     * 
     * @return The ID of the version.
     * 
     */
    @GET
    @Path("/getVersionId")
    @Produces("text/plain")
    @Summary("Get a version ID")
    public String getVersionId(
        @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") ComponentParam componentParam,
        @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam
        ) {
        // The component is attached so a version name resolves. An ID string resolves by itself.
        versionParam.setComponentParam(componentParam);
        // Returns the resolved version's UUID as plain text.
        return versionParam.getValue().getId().toString();
    }
    
    @GET
    @Path("/listVersionArtifacts")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get the list of artifacts for a version")
    public Response listArtifacts(
        @Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") ComponentParam componentParam,
        @Required @Description("Name or ID of the version") @QueryParam("version") VersionParam versionParam,
        @Description("Optional path to an individual version artifact to list.") @QueryParam("singleFilePath") String singleFilePath
        ) throws JSONException, IOException, URISyntaxException, ParseException {
    	// The component is attached first, so a version name resolves within it.
    	versionParam.setComponentParam(componentParam);
    	// A null singleFilePath becomes an empty path before it is passed to VersionResource.
    	String path = StringUtils.defaultString(singleFilePath);
    	// The file listing under the given path comes back as a JSON array, returned as the 200
    	// body.
    	JSONArray artifactsJson = VersionResource.getInstance().getVersionFilesUnderPath(versionParam, path);
        return Response.ok().entity(artifactsJson).build();
    }
    
    @PUT
    @Path("/archiveVersion")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Archive the given versions of a component")
    public Response archiveVersion(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam compPar,
            @Required @Description("Name or ID of the version(s) to be archived. This option can be repeated to archive multiple versions.") @QueryParam("version") List<VersionParam> versionList,
            @Deprecated @Description("Deprecated. Archive path. An absolute path which overrides the System's archive path. Must be enabled on the server.") @QueryParam("path") String path)
            throws Exception {
        
        // Here the component is required, and the permission is asserted on it before any version
        // is resolved.
        Component component = compPar.getValue();
        component.assertAction("Manage Versions");

        // Each VersionParam gets the component before getValue, so names resolve within it. The
        // results are collected into a Set.
        Set<Version> versions = versionList.stream().map(vp -> {
            vp.setComponentParam(compPar);
            return vp.getValue();
        }).collect(Collectors.toSet());

        // The deprecated path override is passed straight to the helper, which receives it even
        // when null.
        ArtifactCleanupCLIHelper artifactCleanupCLIHelper = artifactCleanupCLIHelperFactory.create(component, versions, path);
        // The helper returns a map from version ID to failure reason, and an empty map means every
        // version was archived.
        Map <UUID, String> failedArchivals = artifactCleanupCLIHelper.archiveVersions();
        if(!failedArchivals.isEmpty()) {
           JSONObject result = new JSONObject();
           // The body lists the failed IDs and a reason per ID, for example
           // {"failed":[id],"reason":{id:"msg"}}, sent with status 500.
           result.put("failed", new JSONArray(failedArchivals.keySet()));
           result.put("reason", new JSONObject(failedArchivals));
           return Response.serverError().entity(result.toString()).build();
        }
        
        // Returns 200 with no body when no archival failed.
        return Response.ok().build();
    }
    
    @PUT
    @Path("/restoreArtifacts")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Summary("Restore artifacts of an archived version")
    @Description("Restore Artifacts of an archived version")
    @InputFile(filename="archiveZip", description="Zip file containing artifacts to be added to version.")
    public JSONObject restoreArtifacts(
            @Description("Name/ID of the Component (Optional, required if version name specified instead of id") @QueryParam("component") ComponentParam componentParam,
            @Required @Description("Name/ID of the version") @QueryParam("version") VersionParam versionParam,
            InputStream in
            ) throws Exception {

        // The component is attached before the version is resolved.
        versionParam.setComponentParam(componentParam);
        Version ver = versionParam.getValue();
        // Only an archived version may be restored. Any other version is rejected before the
        // transaction is touched.
        if (!ver.isArchived()) {
            throw new TranslatableException("Cannot restore files for a version which is not archived.");
        }
        
        // Permission is asserted on the version's own component.
        Component comp = ver.getComponent();

        // assert security permission
        comp.assertAction("Manage Versions");
        
        // The execute-bit setting is read while the original transaction is still open, before it
        // is committed and ended.
        boolean saveExecute = isSaveFileExecuteBits(ver.getComponent());
        // The flag is cleared first. If a later step fails, the catch block sets it back.
        ver.setArchived(false);
        //the above attribute changes needs to be committed before calling any code that starts
        //a new transaction
        txMan.commit();
        // No transaction is held while the zip is extracted and the files are added.
        txMan.forceEnd();
        File tempDir = null;
        try {
            // A unique temp file name is reserved, then the file is deleted so that the path can
            // be reused as the extraction directory.
            tempDir = getFileFactory().createTempFile("restore",
                    UUID.randomUUID()
                            .toString());
            //remove the temp file so the zip can be extracted into a directory at that path
            getFileFactory().delete(tempDir);
            
            //extract zip artifacts file
            getFileFactory().unzip(in, tempDir);
            
            //add the files
            restoreExtractedArtifacts(ver, saveExecute, tempDir);
        }
        catch(Throwable t){
            // mark the version as archived again
            txMan.forceBegin();
            // A fresh transaction reloads the version by ID, because the earlier instance belongs
            // to the transaction that was ended.
            ver = getVersionFactory().getVersionForId(ver.getId());
            // Putting the version back to archived undoes the flag cleared before the file work.
            ver.setArchived(true);
            // The commit makes the flag durable, and a new transaction is opened before the
            // original Throwable is rethrown.
            txMan.commitAndBegin();
            // The caller receives the original failure, not one from the rollback steps.
            throw t;
        }
        finally {
            // The extraction directory is removed on both success and failure, but only if it was
            // created.
            if (tempDir != null) {
                getFileFactory().delete(tempDir);
            }
        }
        
        // A new transaction is opened so the version can be reloaded and turned into JSON for the
        // response.
        txMan.forceBegin();
        // The version is reloaded by ID, because the instance held so far was loaded in the ended
        // transaction.
        ver = getVersionFactory().getVersionForId(ver.getId());
        return VersionResource.getInstance().toJSON(ver, JSONOutputType.BASIC,JSONOutputType.EXTENDED);
        
    }
    
    public void restoreExtractedArtifacts(Version version, boolean saveFileExecuteBits, File tempDir) {
        // The archive must hold exactly one top-level directory. For a zip with one folder, that
        // folder's contents are added to the version.
        File[] childDirs = tempDir.listFiles();
        // An archive with no entries restores nothing and returns without error.
        if (childDirs.length == 0) {
            // no version files within backup. Do nothing
            return;
        }
        else if (childDirs.length != 1 || childDirs.length == 1 && !childDirs[0].isDirectory()) {
            // an unexpected format.
            throw new TranslatableException("Version backup in an unexpected format. Cannot restore version.");
        }
        // The artifact service is looked up from the registry on each call.
        VersionArtifactService artifactService = ServiceRegistry.getInstance().
                getInstance(VersionArtifactService.class);
        // The files are added from inside the single top-level directory, not from the temp
        // directory itself, with execute bits kept or dropped as the flag says.
        artifactService.addFilesToVersion(version, childDirs[0], saveFileExecuteBits);
    }
    
    public boolean isSaveFileExecuteBits(Component component) {
        // The default is true, which applies whenever the component has no source config plugin.
        boolean saveFileExecuteBits = true;
        SourceConfigPlugin sourceConfig = component.getSourceConfigPlugin();
        if (sourceConfig != null) {
            // The plugin's definition name selects which of the component's property sheets holds
            // the setting.
            String propSheetName = sourceConfig.getComponentPropSheetDef().getName();
            PropSheet sourceConfigPropSheet = component.getPropSheetGroup().
                    getPropSheet(propSheetName);
            String executeBitsString = sourceConfigPropSheet.getPropValue("saveFileExecuteBits");
            // parseBoolean gives true only for "true" in any case. "TRUE" yields true, while a
            // missing value or "yes" yields false.
            saveFileExecuteBits = Boolean.parseBoolean(executeBitsString);
        }
        return saveFileExecuteBits;
    }

    /**
     * Protected, so a subclass can supply another FileFactory for the temp-file and unzip steps in
     * restoreArtifacts.
     */
    protected FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
    
    /**
     * Looked up through FactoryLookup on every call. Nothing is kept in a field.
     */
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
    
    /**
     * Used only by createManyVersions, to find components by ID or name.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
