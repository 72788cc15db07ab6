/*
 * Serves JSON over REST for reading and changing a property sheet definition and the property
 * definitions inside it, and for resolving the allowed values of HTTP-based property definitions.
 * The modifying endpoints first call isModificationAllowed, which runs the read and write
 * interceptors and compares the optional "version" header with the sheet's version count,
 * answering 409 when they differ. Value-listing endpoints all pass through filterHttpValues, which
 * keeps the labels that match a glob and then cuts one page out of the list, reporting it in a
 * Content-Range header. Flush-mode handling goes through the Hibernate session of the
 * TxManagerReference given at construction.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.lookup.PropSheetHelpersLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.glob.Glob;
import com.torrotix.ds.glob.GlobCompiler;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.web.cli.rest.deploy.PropDefAPIHelper;
import com.torrotix.ds.web.cli.rest.deploy.PropSheetDefAPIHelper;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

@Path("propSheetDef")
public class PropSheetDefResource extends AbstractResource<PropSheetDef> {

    /**
     * Shared instance built with the default transaction manager reference, so callers outside
     * JAX-RS use the same session source.
     */
    private static final PropSheetDefResource instance = new PropSheetDefResource();

    public static PropSheetDefResource getInstance() {
        return instance;
    }

    private final TxManagerReference txman;

    public PropSheetDefResource() {
        this(UDTxManagerReference.INSTANCE);
    }

    /**
     * Package-private so another TxManagerReference can be supplied; every session call in this
     * class goes through this field.
     */
    PropSheetDefResource(TxManagerReference txman) {
        // Null check and throw an exception if the input is null.
        this.txman = Objects.requireNonNull(txman);
    }

    /**
     * Versioned sheets are addressed by path and non-versioned ones by id, so the resolve URL and
     * the set of keys differ between the two branches.
     */
    @Override
    protected JSONObject getBasicJSON(PropSheetDef propSheetDef) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", propSheetDef.getId());
        result.put("name", propSheetDef.getName());
        result.put("description", propSheetDef.getDescription());

        if (propSheetDef.isVersioned()) {
            result.put("path", propSheetDef.getPersistenceData().getPath());
            result.put("version", propSheetDef.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheetDef.getPersistenceData().getVersionCount());
            result.put("commit", propSheetDef.getPersistenceData().getCommit());
            
            // Slashes in the path become '&' before URL encoding, so a path "a/b" yields
            // "property/propSheetDef/a%26b.-1/resolveHttpValues" and stays a single path segment.
            result.put("resolveHttpValuesUrl", "property/propSheetDef/" 
                    + URLEncoder.encode(propSheetDef.getPersistenceData().getPath()
                    .replace('/', '&'), StandardCharsets.UTF_8) + ".-1/resolveHttpValues");
            result.put("versioned", true);
        }
        else {
            result.put("versioned", false);
            result.put("resolveHttpValuesUrl", "property/propSheetDef/" 
                    + propSheetDef.getId() + "/resolveHttpValues");
        }

        return result;
    }

    /**
     * Builds a new sheet from the factory with both arguments null, then takes only name and
     * description from the body.
     */
    @PUT
    @Produces({"application/json"})
    public JSONObject createPropSheetDef(String input) throws Exception {
        PropSheetDefFactory propSheetDefFactory = PropSheetDefFactoryRegistry.getFactory();
        PropSheetDef propSheetDef = propSheetDefFactory.createPropSheetDef(null, null);

        JSONObject json = new JSONObject(input);
        setValuesFromJSON(propSheetDef, json);

        return toJSON(propSheetDef, JSONOutputType.BASIC);
    }

    @GET
    @Path("{propSheetDef}")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public JSONObject getPropSheetDef(@PathParam("propSheetDef") PropSheetDefParam propSheetDeifParam) throws Exception {
        PropSheetDef propSheetDef = propSheetDeifParam.getValue();
        return toJSON(propSheetDef, JSONOutputType.ALL);
    }

    /**
     * Returns 409 when the version check fails; otherwise overwrites name and description from the
     * body and returns the sheet's JSON with the default output types.
     */
    @PUT @Path("{propSheetDef}")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public Response updatePropSheetDef(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDeifParam,
            @HeaderParam("version") @DefaultValue("0") int version,
            String input) throws Exception {
        Response response;

        if (!isModificationAllowed(propSheetDeifParam, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            PropSheetDef propSheetDef = propSheetDeifParam.getValue();

            JSONObject json = new JSONObject(input);
            setValuesFromJSON(propSheetDef, json);

            response = Response.ok(toJSON(propSheetDef)).build();

        }

        return response;
    }

    /**
     * Both fields are set from the body on every call, whether or not the body holds them.
     */
    public void setValuesFromJSON(PropSheetDef propSheetDef, JSONObject json) {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String description = JSONUtilities.getStringFromJsonObject(json, "description");

        propSheetDef.setName(name);
        propSheetDef.setDescription(description);
    }

    /**
     * Adds a new property definition named by the trimmed "name" field; the rest of the body is
     * applied by PropDefResource after the new definition is attached to the sheet.
     */
    @PUT @Path("{propSheetDef}/propDefs")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public Response createPropDef(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDeifParam,
            @HeaderParam("version") @DefaultValue("0") int version,
            String input) throws Exception {
        Response response;

        if (!isModificationAllowed(propSheetDeifParam, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject json = new JSONObject(input);
            PropSheetDef propSheetDef = propSheetDeifParam.getValue();
            
            String name = JSONUtilities.getStringFromJsonObject(
                    json, "name");
            
            name = name.trim();
            
            PropDef propDef = new PropDef(propSheetDef, name);
            propSheetDef.addPropDef(propDef);
            
            PropDefResource.getInstance().setValuesFromJSON(propDef, json);
            
            response = Response.ok(PropDefResource.getInstance().toJSON(propDef)).build();
        }

        return response;
    }
    
    /**
     * Looks up the named definition only to reuse its stored password; when the name is not found
     * the lookup gives null and a masked password is passed on as typed.
     */
    @GET
    @Path("{propSheetDef}/resolveHttpValues")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public JSONArray testDefaultHttpValues(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            @QueryParam("label") String label,
            @HeaderParam("Range") String itemsRange,
            @Context HttpServletResponse resp,
            @QueryParam("httpUrl") String httpUrl,
            @QueryParam("httpUsername") String httpUsername,
            @QueryParam("httpFormat") String httpFormatName,
            @QueryParam("httpBasePath") String httpBasePath,
            @QueryParam("httpValuePath") String httpValuePath,
            @QueryParam("httpLabelPath") String httpLabelPath,
            @QueryParam("httpPassword") String httpPassword,
            @QueryParam("propDefName") String propDefName
        ) throws Exception {

        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        PropDef propDef = propSheetDef.getPropDef(propDefName);

        return testValues(propDef, label, itemsRange, resp, httpUrl, httpUsername,
                httpFormatName, httpBasePath, httpValuePath, httpLabelPath, httpPassword);
        
    }
    
    /**
     * With no sheet there is no stored definition, so the password query value is always used
     * literally.
     */
    @GET
    @Path("noPropSheet/resolveHttpValues")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public JSONArray testDefaultHttpValuesNoPropSheet(
            @QueryParam("label") String label,
            @HeaderParam("Range") String itemsRange,
            @Context HttpServletResponse resp,
            @QueryParam("httpUrl") String httpUrl,
            @QueryParam("httpUsername") String httpUsername,
            @QueryParam("httpFormat") String httpFormatName,
            @QueryParam("httpBasePath") String httpBasePath,
            @QueryParam("httpValuePath") String httpValuePath,
            @QueryParam("httpLabelPath") String httpLabelPath,
            @QueryParam("httpPassword") String httpPassword
        ) throws Exception {

        PropDef propDef = null;
        
        return testValues(propDef, label, itemsRange, resp, httpUrl, httpUsername,
                httpFormatName, httpBasePath, httpValuePath, httpLabelPath, httpPassword);
        
    }

    // A masked password ("****") means the stored password of the PropDef is used, when the URL
    // points at the same host as the stored one
    @SuppressWarnings("unchecked")
    public JSONArray testValues(PropDef propDef, String label, String itemsRange,
            HttpServletResponse resp, String httpUrl, String httpUsername,
            String httpFormatName, String httpBasePath, String httpValuePath,
            String httpLabelPath, String httpPassword)
            throws Exception {

        // A fresh HttpPropInfo is filled from the query values only, so nothing stored on the
        // definition is used except, in the masked case, its password.
        final HttpPropInfo httpPropInfo = HttpPropInfo.create();
        
        httpPropInfo.setUrl(httpUrl);
        httpPropInfo.setUsername(httpUsername);
        httpPropInfo.setFormatName(httpFormatName);
        httpPropInfo.setBasePath(httpBasePath);
        httpPropInfo.setValuePath(httpValuePath);
        httpPropInfo.setLabelPath(httpLabelPath);
        
        // All three conditions must hold; for example a URL that names port 443 explicitly differs
        // from a stored one that omits it, so "****" is then sent as-is.
        if (propDef != null && "****".equals(httpPassword)
                && isSameHost(httpUrl, propDef.getHttpPropInfo().getUrl())) {
            httpPropInfo.setPassword(propDef.getHttpPropInfo().getPassword());
        }
        else {
            httpPropInfo.setPassword(httpPassword);
        }
        
        HttpPropInfoHelper httpPropInfoHelper = PropSheetHelpersLookup.getHttpPropInfoHelper();
        List<PropDefAllowedValue> results = 
            httpPropInfoHelper.getAllowedValues(httpPropInfo);
        
        filterHttpValues(results, label, itemsRange, resp);
        
        return getPropDefAPIHelper().getAllowedValuesJson(results);
    }

    // The stored password may only go to the scheme, host and port of the stored URL.
    private boolean isSameHost(String url, String storedUrl) {
        if (url == null || storedUrl == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            URI storedUri = new URI(storedUrl);
            return Objects.equals(uri.getScheme(), storedUri.getScheme())
                    && Objects.equals(uri.getHost(), storedUri.getHost())
                    && uri.getPort() == storedUri.getPort();
        }
        catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Returns the stored allowed values of one definition after filtering and paging; 404 when the
     * name is unknown, an empty array when the type is not HTTP-based.
     */
    @GET
    @Path("{propSheetDef}/resolveHttpValues/{propDefName}")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public JSONArray resolveHttpValues(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDefParam, 
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String label,
            @HeaderParam("Range") String itemsRange,
            @Context HttpServletResponse resp
            ) throws Exception {

        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        PropDef propDef = propSheetDef.getPropDef(propDefName);

        if (propDef == null) {
            throw new WebApplicationException(Status.NOT_FOUND);
        }

        JSONArray results = new JSONArray();

        if (propDef.getType().isHttpBased()) {

            HttpPropInfo httpPropInfo = propDef.getHttpPropInfo();
            List<PropDefAllowedValue> pdavs = httpPropInfo.getAllowedValues();

            filterHttpValues(pdavs, label, itemsRange, resp);
            
            results = getPropDefAPIHelper().getAllowedValuesJson(pdavs);
        }

        return results;
    }
    
    /**
     * Edits the given list in place, label filtering first so the paging and the total in
     * Content-Range count only matching items.
     */
    private void filterHttpValues(List<PropDefAllowedValue> results, String labelFilter, String itemsRange, HttpServletResponse resp) {

        //do the filtering first
        if(!StringUtil.isEmpty(labelFilter)) {
            // Each value whose label does not match the glob is removed through the iterator,
            // which keeps the loop valid while the list shrinks.
            Glob glob = new GlobCompiler().compile(labelFilter);
            ListIterator<PropDefAllowedValue> iter = results.listIterator();
            while(iter.hasNext()) {
                PropDefAllowedValue val = iter.next();
                
                if(!glob.matches(val.getLabel())) {
                    iter.remove();
                }
            }
        }
        

         //do the pagination last
        if(!StringUtil.isEmpty(itemsRange)) {
            // Either bound may be empty: "items=-" keeps the whole list, "items=5-" runs from 5 to
            // the end; a header without this form leaves the list and response headers untouched.
            Pattern pattern = Pattern.compile("items=(\\d*)-(\\d*)");
            Matcher matcher = pattern.matcher(itemsRange);

            if (matcher.find()) {

                // Example with 15 items and "items=10-19": start 10, end 20, clamped to 15, so
                // items 10 to 14 stay and the header reads "10-14/15".
                int start = matcher.group(1).isEmpty() ? 0 : Integer.parseInt(matcher.group(1));

                // The range is end index inclusive, the API is exclusive
                int end = matcher.group(2).isEmpty() ? results.size() : Integer.parseInt(matcher.group(2)) + 1; 

                // Total taken before the list is cut, so the header reports the full filtered
                // count.
                int numItems = results.size();

                // Don't exceed the number of items
                if (end > results.size()) {
                    end = results.size();
                }

                if (start >= end) {
                    results.clear();
                }
                else {
                    // Use an ArrayList to pick and choose which items to keep
                    List<PropDefAllowedValue> newArr = new ArrayList<PropDefAllowedValue>(results.subList(start, end));
                    results.retainAll(newArr);
                }

                // Add the content-range to the response header
                StringBuilder sb = new StringBuilder();
                sb.append(start).append('-').append(end - 1).append('/').append(numItems);
                resp.addHeader("Content-Range", sb.toString());
            }
        }
    }

    /**
     * Gives the first stored allowed value equal to the path value, or a null result when none
     * matches or the type is not HTTP-based; 404 when the definition name is unknown.
     */
    @GET
    @Path("{propSheetDef}/resolveHttpValues/{propDefName}/{propValue}")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public JSONObject resolveSingleHttpValue(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDefParam, 
            @PathParam("propDefName") String propDefName,
            @PathParam("propValue") String propValue) throws Exception {

        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        PropDef propDef = propSheetDef.getPropDef(propDefName);

        if (propDef == null) {
            throw new WebApplicationException(Status.NOT_FOUND);
        }

        JSONObject result = null;

        if (propDef.getType().isHttpBased()) {

            HttpPropInfo httpPropInfo = propDef.getHttpPropInfo();
            List<PropDefAllowedValue> pdavs = httpPropInfo.getAllowedValues();

            PropDefAllowedValue singleValue = null;
            for (PropDefAllowedValue pdav : pdavs) {
                if (pdav.getValue().equals(propValue)) {
                    singleValue = pdav;
                    break;
                }
            }
            
            if (singleValue != null) {
                result = getPropDefAPIHelper().getAllowedValueJson(singleValue);
            }
        }

        return result;
    }

    @GET
    @Path("{propSheetDef}/propDefs")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public JSONArray getPropSheetDefPropDefs(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam) throws Exception {
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        return getPropDefs(propSheetDef);
    }

    /**
     * Lists every visible definition, direct and inherited, adding an "inherited" flag and an
     * "index" for ordering.
     */
    @SuppressWarnings("unchecked")
    public JSONArray getPropDefs(PropSheetDef propSheetDef, JSONOutputFormatter<?>... outputTypes) throws Exception {
        JSONArray result = new JSONArray();

        List<PropDef> directPropDefList = propSheetDef.getDirectPropDefList();
        // Inherited definitions are numbered after the direct ones; with direct [a, b] and full
        // list [x, a, b, y], a gets 0, b 1, x 2 and y 3.
        int i = directPropDefList.size();

        for (PropDef propDef : propSheetDef.getPropDefList()) {
            
            if (!propDef.isHidden()) {
                JSONObject propDefJson = PropDefResource.getInstance().toJSON(propDef, outputTypes);
                // Direct definitions keep their position in the direct list, which counts hidden
                // ones too, so indices can skip numbers.
                int ind = directPropDefList.indexOf(propDef);
    
                if (ind == -1) {
                    propDefJson.put("inherited", true);
                    propDefJson.put("index", i++);
                }
                else {
                    propDefJson.put("inherited", false);
                    propDefJson.put("index", ind);
                }
                
                result.put(propDefJson);
            }
        }

        return result;
    }
    
    /**
     * Default output for listing is the basic form.
     */
    @SuppressWarnings("unchecked")
    public JSONArray getPropDefs(PropSheetDef propSheetDef)
            throws Exception {
        return getPropDefs(propSheetDef, JSONOutputType.BASIC);
    }
    
    /**
     * Like getPropDefs but built from PropDefResource.getUnsafeJSON and without an "index" key.
     */
    @SuppressWarnings("unchecked")
    public JSONArray getUnsafePropDefs(PropSheetDef propSheetDef) throws Exception {
        JSONArray result = new JSONArray();

        List<PropDef> directPropDefList = propSheetDef.getDirectPropDefList();

        for (PropDef propDef : propSheetDef.getPropDefList()) {
            
            if (!propDef.isHidden()) {
                JSONObject propDefJson = PropDefResource.getInstance().getUnsafeJSON(propDef);
                propDefJson.put("inherited", !directPropDefList.contains(propDef));
                result.put(propDefJson);
            }
        }

        return result;
    }

    /**
     * Applies the body to one named definition; a rename is checked for clashes before any field
     * changes, and 304 comes back when nothing was marked dirty.
     */
    @PUT 
    @Path("{propSheetDef}/propDefs/{propDefName}")
    @Produces({"application/json"})
    @SuppressWarnings("unchecked")
    public Response updatePropDef(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDeifParam,
            @PathParam("propDefName") String propDefName,
            @HeaderParam("version") @DefaultValue("0") int version,
            String input) throws Exception {
        Response response;

        if (!isModificationAllowed(propSheetDeifParam, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {

            JSONObject json = new JSONObject(input);
            PropSheetDef propSheetDef = propSheetDeifParam.getValue();
            PropDef propDef = propSheetDef.getPropDef(propDefName);

            if (propDef == null) {
                throw new TranslatableException("No property definition named '%s' was found to update.", 
                        propDefName);
            }

            String nameJson = JSONUtilities.getStringFromJsonObject(json, "name");

            // change the name only if it is different
            if (!StringUtil.isEmpty(nameJson) && !propDefName.equals(nameJson)) {

                // check for duplicate names
                if (propSheetDef.containsName(nameJson)) {
                    throw new TranslatableException(
                        "A PropDef named %s already exists in this PropSheetDef.",
                        nameJson);
                }
            }

            PropDefResource.getInstance().setValuesFromJSON(propDef, json);

            // Dirtiness is read from the whole sheet after the values are applied.
            if (!propSheetDef.getPersistenceData().isDirty()) {
                response  = Response.notModified().build();
            }
            else {
                response = Response.ok(PropDefResource.getInstance().toJSON(propDef)).build();
            }
        }

        return response;
    }

    /**
     * Older path form; it passes version 0, which skips the version comparison, and ends with no
     * response body.
     */
    @DELETE @Path("{propSheetDef}/propDefs/{propName}") @Deprecated
    public void deletePropDefOld(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDeifParam,
            @PathParam("propName") String propName) {
        deletePropDef(propSheetDeifParam, propName, 0);
    }

    @DELETE @Path("{propSheetDef}/propDefs") @Produces("text/plain")
    public Response deletePropDef(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDeifParam,
            @QueryParam("propName") String propName,
            @HeaderParam("version") @DefaultValue("0") int version) {
        Response response;

        if (!isModificationAllowed(propSheetDeifParam, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            // Pending changes are flushed and auto-flush is turned off for the lookup and removal;
            // the finally block restores the earlier mode even when the name is not found.
            FlushMode currentMode = getFlushMode();

            try {
                // In COMMIT mode Hibernate does not flush before queries, so the removal is
                // written only when the transaction commits.
                setFlushMode(FlushMode.COMMIT);
                flush();
                PropSheetDef myPropSheetDef = propSheetDeifParam.getValue();
                PropDef prop = myPropSheetDef.getPropDef(propName);

                if (prop == null) {
                    throw new TranslatableException("No PropDef found by that name on this PropSheetDef.");
                }

                myPropSheetDef.removePropDef(prop);

            } finally {
                setFlushMode(currentMode);
            }
            
            response = Response.ok().build();
        }

        return response;
    }

    /**
     * Delegates entirely to a new PropSheetDefAPIHelper, passing the version on; this method makes
     * no version or interceptor check itself.
     */
    @PUT
    @Path("{propSheetDef}/propDefs/update/{deleteExtraProps}")
    @Produces({"application/json"})
    public Response updatePropDefs(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            @PathParam("deleteExtraProps") Boolean deleteExtraProps,
            @HeaderParam("version") @DefaultValue("0") int version,
            String input) throws Exception {
        PropSheetDefAPIHelper helper = new PropSheetDefAPIHelper();
        return helper.updatePropDefs(propSheetDefParam, deleteExtraProps, version, input);
    }

    /**
     * Unlike updatePropDefs, the sheet is taken from the parameter here and the helper gets the
     * sheet itself.
     */
    @PUT
    @Path("{propSheetDef}/propDefs/updateBatch")
    @Produces({"application/json"})
    public Response updateBatchPropDefs(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            @HeaderParam("version") @DefaultValue("0") int version,
            JSONObject json) throws Exception {
        PropSheetDefAPIHelper helper = new PropSheetDefAPIHelper();
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        return helper.updateAllPropDefFromBatchString(propSheetDef, version, json);
    }

    /**
     * The version header has no default; JAX-RS gives a missing primitive header 0, which skips
     * the comparison.
     */
    @PUT
    @Path("{propSheetDef}/order/{fromIndex}/{toIndex}")
    @Produces({"application/json"})
    public Response reorder(@PathParam("propSheetDef") PropSheetDefParam psdp,
            @PathParam("fromIndex") int from, @PathParam("toIndex") int to, @HeaderParam("version") int version) {
        if (!isModificationAllowed(psdp, version)) {
            return Response.status(Status.CONFLICT).build();
        }

        PropSheetDef psd = psdp.getValue();
        psd.move(from, to);

        return Response.ok().build();
    }
    
    /**
     * Each of these helpers fetches the session anew from txman rather than holding one.
     */
    private FlushMode getFlushMode() {
        return txman.getSession().getHibernateFlushMode();
    }

    private void flush() {
        txman.getSession().flush();
    }

    private void setFlushMode(FlushMode mode) {
        txman.getSession().setHibernateFlushMode(mode);
    }

    /**
     * Unversioned sheets always count as current; with a version count of 7, header 7 passes and 6
     * leads to 409.
     */
    private boolean isCurrentVersion(PropSheetDef propSheetDef, int version) {
        return !propSheetDef.isVersioned() || version == propSheetDef
            .getPersistenceData().getVersionCount();
    }

    /**
     * A null sheet skips the interceptor call.
     */
    private void assertRead(PropSheetDef propSheetDef) {
        if (propSheetDef != null) {
            InterceptorRegistryLookup.getInterceptorRegistry()
                .interceptRead(propSheetDef);
        }
    }

    private void assertModifiable(PropSheetDef propSheetDef) {
        if (propSheetDef != null) {
            InterceptorRegistryLookup.getInterceptorRegistry()
                .interceptWrite(propSheetDef);
        }
    }

    /**
     * Read interception runs before write interception, and both run whatever the version; version
     * 0, the header default, then passes without comparison.
     */
    private boolean isModificationAllowed(PropSheetDefParam propSheetDefParam,
            int version) {
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        assertRead(propSheetDef);
        assertModifiable(propSheetDef);
        
        return version == 0 || isCurrentVersion(propSheetDef, version);
    }
    
    /**
     * Shared helper that turns allowed values into JSON.
     */
    private PropDefAPIHelper getPropDefAPIHelper() {
        return PropDefAPIHelper.getInstance();
    }
}
