/*
 * Exposes property sheets over REST under "propSheet" and turns them into JSON. Every mutating
 * endpoint follows the same order: resolve the sheet from its PropSheetParam, run the read and
 * then the write interceptor, and answer 409 CONFLICT if the version header is stale. Only after
 * that does it parse the body and change the sheet. Most of these endpoints then answer 200 or 304
 * depending on whether the sheet's persistence data became dirty. JSON for single values is
 * delegated to the PropValueResource singleton, and the getXxxJSON overrides supply the
 * sheet-level fragments for the inherited toJSON.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.util.OrderPreservingProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("propSheet")
public class PropSheetResource
    extends AbstractResource<PropSheet> {
    /**
     * Suffix added after a property key ("name/HTTP_SELECT_LABEL") to look up the display label
     * submitted alongside the value of an HTTP-based property type.
     */
    public static final String HTTP_SELECT_LABEL = "HTTP_SELECT_LABEL";
    /**
     * Single shared instance; other resources reach it through getInstance instead of constructing
     * their own.
     */
    private static PropSheetResource instance = new PropSheetResource();

    public static PropSheetResource getInstance() { return instance; }

    /**
     * The version fields are written only for versioned sheets, while "versioned" is always
     * present, so clients can tell which shape of object they received.
     */
    @Override
    protected JSONObject getBasicJSON(PropSheet propSheet)
        throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", propSheet.getId());
        result.put("name", propSheet.getName());
        result.put("lockedVersion", propSheet.isLockedVersion());
        if (propSheet.isVersioned()) {
            result.put("path", propSheet.getPersistenceData().getPath());
            result.put("version", propSheet.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheet.getPersistenceData().getVersionCount());
            result.put("commit", propSheet.getPersistenceData().getCommit());
            result.put("versioned", true);
        }
        else {
            result.put("versioned", false);
        }
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(PropSheet propSheet)
            throws Exception {
        JSONObject result = new JSONObject();
        // Nests the full JSON of the sheet's definition by delegating to the PropSheetDefResource
        // singleton.
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheet.getPropSheetDef()));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(PropSheet propSheet) throws Exception {
        JSONObject result = new JSONObject();

        // Reuses the REST listing, so extended output carries the "inherited" and "index" fields
        // and also passes through the read interceptor.
        result.put("properties", getPropSheetPropValues(new PropSheetParam(propSheet)));

        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropSheet propSheet)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("name", propSheet.getName());
        // Export includes only direct values, not inherited ones, and formats them with EXPORT.
        // PropValueResource therefore emits raw or encrypted values without ids.
        result.put("properties", PropValueResource.getInstance().toJSON(propSheet.getDirectPropValueList(), new JSONOutputFormatter[]{JSONOutputType.EXPORT}));

        return result;
    }

    /**
     * Returns the sheet rendered with every output level that ALL selects.
     */
    @GET
    @Path("/{propSheet}")
    @Produces("application/json")
    public JSONObject getPropSheet(@PathParam("propSheet") PropSheetParam propSheetParam) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        return toJSON(propSheet, JSONOutputType.ALL);
    }

    /**
     * The version check runs before the body is parsed, so a stale client gets 409 even if its
     * JSON is malformed. A missing "version" header binds to 0 for this int parameter, which
     * conflicts with any versioned sheet that has a non-zero version count.
     */
    @PUT
    @Path("{propSheet}/propValues")
    @Produces("application/json")
    public Response createPropValue(final @PathParam("propSheet") PropSheetParam propSheetParam,
                                    final @HeaderParam("version") int version,
                                    final String input) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);

        Response response;
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        } else {
            JSONObject submittedJson = new JSONObject(input);
            response = Response.ok(createPropValue(propSheetParam, submittedJson)).build();
        }
        return response;
    }

    /**
     * The new value is added to the sheet with an empty value first. Then every field present in
     * the JSON is applied to it, including "name" and "value", before the stored state is
     * returned.
     */
    public JSONObject createPropValue(PropSheetParam propSheetParam, JSONObject submittedJson)
    throws Exception {
        PropSheet propSheet = propSheetParam.getValue();

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        name = name.trim();
        PropValue propValue = new PropValue(name, "");
        propSheet.addPropValue(propValue);

        PropValueResource.getInstance().setValuesFromJSON(propValue, submittedJson);

        return PropValueResource.getInstance().toJSON(propValue);
    }

    /**
     * Direct values get their position in the direct list as "index". Inherited values are
     * numbered from the size of that list upward, in the order the full list yields them. Example:
     * direct list [b, a] and full list [a, t, b] give a=1, t=2 (inherited), b=0.
     */
    @GET
    @Path("/{propSheet}/propValues")
    @Produces("application/json")
    public JSONArray getPropSheetPropValues(@PathParam("propSheet") PropSheetParam propSheetParam) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        JSONArray result = new JSONArray();

        List<PropValue> directPropValueList = propSheet.getDirectPropValueList();

        int i = directPropValueList.size();
        for (PropValue propValue : propSheet.getPropValueList()) {
            JSONObject propValueJson = PropValueResource.getInstance().toJSON(propValue);
            // indexOf relies on PropValue equality to decide whether a value from the full list is
            // one of the sheet's own.
            int ind = directPropValueList.indexOf(propValue);
            if (ind != -1) {
                propValueJson.put("inherited", false);
                propValueJson.put("index", ind);
            }
            else {
                propValueJson.put("inherited", true);
                propValueJson.put("index",i++);
            }
            result.put(propValueJson);
        }

        return result;
    }

    /**
     * Builds the union of names, keeping the first sheet's order and appending unseen names from
     * the second. It then sorts them alphabetically and reports only names whose string values
     * differ. A sheet that does not exist is treated as having no values, so every name from the
     * other sheet counts as a difference.
     */
    @GET
    @Path("{propSheet}/compare/{otherPropSheet}")
    @Produces("application/json")
    public JSONArray comparePropSheetPropValues(
            @PathParam("propSheet") PropSheetParam propSheetParam,
            @PathParam("otherPropSheet") PropSheetParam otherPropSheetParam
    ) throws Exception {
        // this will allow us to compare even if one propSheet does not exist
        PropSheet propSheet = propSheetParam.getPropSheetIfExists();
        PropSheet otherPropSheet = otherPropSheetParam.getPropSheetIfExists();

        JSONArray result = new JSONArray();
        List<String> allPropertyNames = new ArrayList<String>();

        if (propSheet != null) {
            for (PropValue propValue : propSheet.getPropValueList()) {
                allPropertyNames.add(propValue.getName());
            }
        }

        if (otherPropSheet != null) {
            for (PropValue propValue : otherPropSheet.getPropValueList()) {
                if (!allPropertyNames.contains(propValue.getName())) {
                    allPropertyNames.add(propValue.getName());
                }
            }
        }

        Collections.sort(allPropertyNames);

        for (String propertyName : allPropertyNames) {
            String value = (propSheet == null) ? null : propSheet.getPropValue(propertyName);
            String otherPropValue = (otherPropSheet == null) ? null : otherPropSheet.getPropValue(propertyName);
            // StringUtils.equals is null-safe: two nulls count as equal, so such a name is not
            // reported.
            if (!StringUtils.equals(value, otherPropValue)) {
                JSONObject propertyJson = new JSONObject();
                propertyJson.put("name", propertyName);
                // "value" or "otherValue" is omitted entirely when that side's sheet does not
                // exist, rather than written as null.
                if (propSheet != null) {
                    propertyJson.put("value", PropValueResource.getInstance().toJSON(propSheet.getPropValueObject(propertyName)));
                }
                if (otherPropSheet != null) {
                    propertyJson.put("otherValue", PropValueResource.getInstance().toJSON(otherPropSheet.getPropValueObject(propertyName)));
                }
                result.put(propertyJson);
            }
        }
        return result;
    }

    /**
     * Gives a plain array of BASIC JSON for every value, inherited ones included, without the
     * "inherited"/"index" fields and without running interceptors.
     */
    public JSONArray getPropValues(PropSheet propSheet) throws Exception {
        JSONArray result = new JSONArray();

        for (PropValue propValue : propSheet.getPropValueList()) {
            result.put(PropValueResource.getInstance().toJSON(propValue, JSONOutputType.BASIC));
        }

        return result;
    }

    /**
     * A rename is rejected only when the submitted name is non-empty, differs from the path name
     * and is already used in the sheet. Keeping the same name passes. If applying the JSON left
     * the sheet clean, the answer is 304 with no body, even though the update ran.
     */
    @PUT
    @Path("{propSheet}/propValues/{propName}")
    @Produces("application/json")
    public Response updatePropValue(final @PathParam("propSheet") PropSheetParam propSheetParam,
                                    final @PathParam("propName") String propName,
                                    final @HeaderParam("version") int version,
                                    final String input)
    throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);

        Response response;

        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            if (StringUtils.isNotEmpty(name) && !name.equals(propName) && propSheet.containsPropValueName(name)) {
                throw new TranslatableException("A PropValue named %s already exists in this PropSheet.", name);
            }
            JSONObject result = updatePropValue(propSheetParam, propName, submittedJson);
            if (propSheet.getPersistenceData().isDirty()) {
                response = Response.ok(result).build();
            }
            else {
                response = Response.notModified().build();
            }
        }

        return response;
    }

    /**
     * Uses the same interceptor and version guard as the other edits, then moves by index through
     * PropSheet.move. Any range checking on from and to is left to that method. Unlike the other
     * edits, this always answers 200 once the move returns.
     */
    @PUT
    @Path("{propSheet}/order/{fromIndex}/{toIndex}")
    @Produces("application/json")
    public Response reorder(@PathParam("propSheet") PropSheetParam psp,
                            @PathParam("fromIndex") int from,
                            @PathParam("toIndex") int to,
                            @HeaderParam("version") int version) {
        PropSheet ps = psp.getValue();
        assertRead(ps);
        assertModifiable(ps);
        if (!isCurrentVersion(ps, version)) {
            return Response.status(Status.CONFLICT).build();
        }
        ps.move(from, to);
        return Response.ok().build();
    }

    /**
     * Shared by the REST endpoint. It throws a TranslatableException when propName resolves to no
     * value, instead of creating one.
     */
    public JSONObject updatePropValue(PropSheetParam propSheetParam, String propName, JSONObject submittedJson)
    throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        PropValue propValue = propSheet.getPropValueObject(propName);
        if (propValue == null) {
            throw new TranslatableException("No property value named '%s' was found to update.", propName);
        }

        PropValueResource.getInstance().setValuesFromJSON(propValue, submittedJson);

        return PropValueResource.getInstance().toJSON(propValue);
    }

    /**
     * The body is a JSON object of property names to values, applied through
     * setPropSheetValuesFromJson. The response is plain text with status only, 200 if anything
     * changed and 304 otherwise.
     */
    @PUT
    @Path("/{propSheet}/allPropValues")
    @Produces("text/plain")
    public Response updateAllPropValues(@PathParam("propSheet") PropSheetParam propSheetParam,
                                        @HeaderParam("version") int version,
                                        String input)
    throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);

        Response response;

        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            setPropSheetValuesFromJson(propSheet, submittedJson);
            if (propSheet.getPersistenceData().isDirty()) {
                response = Response.ok().build();
            }
            else {
                response = Response.notModified().build();
            }
        }

        return response;
    }

    /**
     * Keys are qualified by the sheet's own name. For sheet "db" and definition "port", the value
     * is read from "db/port" and the label from "db/port/HTTP_SELECT_LABEL". A missing key falls
     * back to the sheet's current value, and a null value falls back to the definition default.
     * Only the template's definitions are walked, so other submitted keys are ignored.
     */
    public void setTemplateBasedPropSheetValuesFromJson(PropSheet propSheet, PropSheetDef templatePropSheetDef, JSONObject submittedJson) {
        String templatePropSheetName = propSheet.getName();
        if (templatePropSheetDef != null) {
            for (PropDef propDef : templatePropSheetDef.getPropDefList()) {
                String propName = propDef.getName();
                String propKey = templatePropSheetName + "/" + propName;
                PropValue pv = null;
                String value;
                if (submittedJson.has(propKey)) {
                    value = JSONUtilities.getStringFromJsonObject(submittedJson, propKey);
                } else {
                    // fall back to the value currently held by the sheet
                    value = propSheet.getSafePropValue(propName);
                }

                if (value == null) {
                    value = propDef.getDefaultValue();
                    // A required property fails only when both the submission and the sheet lack a
                    // value and the default is empty.
                    if (propDef.isRequired() && value.isEmpty()) {
                        throw new TranslatableException("Submitted JSON does not contain property required by template: %s", propName);
                    }
                }

                // Only values that differ from the current safe value are written, so unchanged
                // properties do not dirty the sheet. In that case pv stays null and the label is
                // left untouched.
                if (!Objects.equals(value, propSheet.getSafePropValue(propName))) {
                    pv = propSheet.setPropValue(propName, value);
                }

                if (pv != null && propDef.getType().isHttpBased()) {
                    String httpSelectLabel = JSONUtilities.getStringFromJsonObject(submittedJson, templatePropSheetName + "/" + propName + "/" + HTTP_SELECT_LABEL);
                    pv.setLabel(httpSelectLabel);
                }
            }
        }
    }

    /**
     * Works in two modes. With a definition, every defined property is set from the JSON whether
     * or not its key was submitted, and extra keys are ignored. Labels are read only for
     * HTTP-based types. Without a definition, every JSON key becomes a property and a label lookup
     * is made for each one.
     */
    public void setPropSheetValuesFromJson(PropSheet propSheet, JSONObject submittedJson) {
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                String name = propDef.getName();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
                PropValue propValue = propSheet.setPropValue(name, value);

                if (propDef.getType().isHttpBased()) {
                    String httpSelectLabel = JSONUtilities.getStringFromJsonObject(submittedJson, name + "/" + HTTP_SELECT_LABEL);
                    propValue.setLabel(httpSelectLabel);
                }
            }
        }
        else {
            Iterator<?> keys = submittedJson.keys();
            while (keys.hasNext()) {
                String name = (String) keys.next();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
                PropValue propValue = propSheet.setPropValue(name, value);

                String httpSelectLabel = JSONUtilities.getStringFromJsonObject(submittedJson, name + "/" + HTTP_SELECT_LABEL);
                propValue.setLabel(httpSelectLabel);
            }
        }
    }

    /**
     * The body's "properties" string is parsed as a Java properties text, and the sheet's direct
     * values are then replaced by it. Names and values are sanitized first. The submitted
     * properties are then applied, with template-aware handling of new names, and direct names
     * absent from the batch are cleared. Required definitions are checked next, and finally the
     * sheet is reordered to the batch order.
     */
    @PUT
    @Path("/{propSheet}/allPropValuesFromBatch")
    @Produces("text/plain")
    public Response updateAllPropValuesFromBatch(@PathParam("propSheet") PropSheetParam propSheetParam,
                                                 @HeaderParam("version") int version,
                                                 String input)
    throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);

        Response response;

        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            String batchContent = JSONUtilities.getStringFromJsonObject(submittedJson, "properties");
            // Keeps the key order of the text, which drives the final reordering step.
            OrderPreservingProperties properties = new OrderPreservingProperties();
            properties.load(IO.reader(batchContent));

            PropSheetDef propSheetDef = propSheet.getPropSheetDef();
            List<PropValue> directPropValueList = propSheet.getDirectPropValueList();

            // Snapshot taken before anything changes, so the clearing step affects only names that
            // were direct before this batch.
            Set<String> directPropValueNames = directPropValueList.stream()
                    .map(PropValue::getName)
                    .collect(Collectors.toSet());

            // When two raw keys sanitize to the same name, the later value wins but the entry
            // keeps the first key's position, since LinkedHashMap does not reorder on overwrite.
            Map<String, String> sanitizedProps = new LinkedHashMap<>();
            Iterator<String> itr = properties.orderedKeyIterator();
            while (itr.hasNext()) {
                String k = itr.next();

                String name = sanitizePropNames(k);
                String value = sanitizePropValues(properties.getProperty(k));

                // Checked after sanitizing, so a key made only of tabs or line breaks is rejected
                // too.
                if (StringUtils.isBlank(name)) {
                    throw new TranslatableException("Property names cannot be blank.");
                }

                sanitizedProps.put(name, value);
            }

            PropSheet template = propSheet.getTemplate();

            sanitizedProps.forEach((name, value) -> {
                // A new name that the template lacks is simply set. A new name whose value equals
                // the template's safe value is skipped, so the sheet keeps inheriting it. A
                // differing value overrides the template, and it is stored as secure when the
                // template's value is secure. Names already direct, or any name when there is no
                // template, are set directly.
                if (!directPropValueNames.contains(name) && template != null) {
                    PropValue tmplValue = template.getPropValueObject(name);
                    String tmplSafe = template.getSafePropValue(name);
                    if (tmplValue == null) {
                        propSheet.setPropValue(name, value);
                    } else if (!Objects.equals(value, tmplSafe)) {
                        if (tmplValue.isSecure()) {
                            propSheet.setSecurePropValue(name, value);
                        } else {
                            propSheet.setPropValue(name, value);
                        }
                    }
                } else {
                    propSheet.setPropValue(name, value);
                }
            });

            // Direct properties missing from the batch are set to null. This runs after the sets
            // above, so names in the batch are untouched.
            directPropValueNames.stream()
                    .filter(Predicate.not(sanitizedProps::containsKey))
                    .forEach(name -> propSheet.setPropValue(name, null));

            // Required values are checked on the resulting sheet after all changes. A failure
            // therefore throws after the sheet has already been modified in this call.
            if (propSheetDef != null) {
                List<String> requiredProps = propSheetDef.getPropDefList().stream()
                        .filter(PropDef::isRequired)
                        .map(PropDef::getName)
                        .collect(Collectors.toList());

                for (String name : requiredProps) {
                    if (StringUtils.isEmpty(propSheet.getPropValue(name))) {
                        throw new TranslatableException("Value for property named %s is required but was empty.", name);
                    }
                }
            }

            // reorders the properties according to the submitted order
            int i = 0;
            // Moves each name to consecutive positions in batch order, and names with no value
            // object are skipped without using a slot. Example: sheet [a, b, c] and batch [b, a]:
            // b goes to 0 giving [b, a, c], then a goes to 1, leaving [b, a, c].
            for (String key : sanitizedProps.keySet()) {
                PropValue pv = propSheet.getPropValueObject(key);
                if (pv != null) {
                    propSheet.move(pv.getName(), i);
                    i++;
                }
            }

            if (propSheet.getPersistenceData().isDirty()) {
                response = Response.ok().build();
            }
            else {
                response = Response.notModified().build();
            }
        }

        return response;
    }

    /**
     * Path-segment form of deletion that forwards to the query-parameter form. The query form can
     * carry names that a single {propName} segment cannot match, such as names containing "/".
     */
    @Deprecated
    @DELETE
    @Path("/{propSheet}/propValues/{propName}")
    @Produces("application/json")
    public Response deletePropValueOld(@PathParam("propSheet") PropSheetParam propSheetParam,
                                    @PathParam("propName") String propName,
                                    @HeaderParam("version") int version) {
        return deletePropValue(propSheetParam, propName, version);
    }

    @DELETE
    @Path("/{propSheet}/propValues")
    @Produces("application/json")
    public Response deletePropValue(@PathParam("propSheet") PropSheetParam propSheetParam,
                                    @QueryParam("propName") String propName,
                                    @HeaderParam("version") int version) {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);

        Response response;
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            // The value is looked up by name and passed straight to removePropValue. The answer is
            // 200 whenever the version check passes.
            PropValue propValue = propSheet.getPropValueObject(propName);
            propSheet.removePropValue(propValue);
            response = Response.ok().build();
        }
        return response;
    }

    /**
     * isUpgrade is ignored; the call is the same as the two-argument form.
     */
    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson, @SuppressWarnings("unused") boolean isUpgrade) throws Exception {
        importProperties(propSheet, propJson);
    }

    public void importProperties(PropSheet propSheet, JSONArray propJson) throws Exception {
        importProperties(propSheet, propJson, new ArrayList<>());
    }

    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson, @SuppressWarnings("unused") boolean isUpgrade, final List<String> excludes) throws Exception {
        importProperties(propSheet, propJson, excludes);
    }

    /**
     * Replaces the sheet's direct values with the JSON array, except for excluded names. Those
     * keep their current value, and JSON entries with those names are skipped. Removal happens
     * first, so imported values are never mixed with old non-excluded ones.
     */
    public void importProperties(PropSheet propSheet, JSONArray propJson, final List<String> excludes) throws Exception {
        for (PropValue propVal : propSheet.getDirectPropValueList()) {
            if (!excludes.contains(propVal.getName())) {
                propSheet.removePropValue(propVal);
            }
        }

        for (int i=0; i<propJson.length(); i++) {
            JSONObject prop = propJson.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(prop, "name");
            if (!excludes.contains(propName)) {
                // Each entry starts as an empty value, gets all present JSON fields applied, and
                // only then is added to the sheet.
                PropValue propValue = new PropValue(propName, "");
                PropValueResource.getInstance().setValuesFromJSON(propValue, prop);
                propSheet.addPropValue(propValue);
            }
        }
    }

    /**
     * Behaves exactly like the two-argument importPropSheet; isUpgrade is not used.
     */
    @Deprecated
    public void importPropSheet(PropSheet sheet, JSONObject sheetJson, boolean isUpgrade) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");

        sheet.setName(name);

        importProperties(sheet, props);
    }

    /**
     * Renames the sheet to the JSON "name" and then replaces all its direct properties with no
     * exclusions.
     */
    public void importPropSheet(PropSheet sheet, JSONObject sheetJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");

        sheet.setName(name);

        importProperties(sheet, props);
    }

    /**
     * Unversioned sheets always pass. A versioned sheet passes only when the header is at least
     * its version count, and there is no upper limit. With versionCount 5, a header of 5 or 7
     * passes and 4 conflicts.
     */
    private boolean isCurrentVersion(PropSheet propSheet, int version) {
        boolean result = true;

        PersistenceData persistenceData = propSheet.getPersistenceData();
        if (propSheet.isVersioned() && version < persistenceData.getVersionCount()) {
            // non-current edits for versioned items not allowed
            result = false;
        }

        return result;
    }

    /**
     * Removes the characters anywhere in the name, not only at the ends, so "a\tb" becomes "ab".
     * Unlike sanitizePropValues, a null name is not handled here.
     */
    private String sanitizePropNames(String inputString) {
        // Strip line breaks, tabs and form feeds from the string
        inputString = inputString.replaceAll("\n", "");
        inputString = inputString.replaceAll("\r", "");
        inputString = inputString.replaceAll("\t", "");
        inputString = inputString.replaceAll("\f", "");

        return inputString;
    }

    /**
     * Values keep line breaks and tabs, and only form feeds are dropped. Null passes through so a
     * key without a value stays null.
     */
    private String sanitizePropValues(String inputString) {
        if (inputString == null) {
            return null;
        }

        inputString = inputString.replaceAll("\f", "");

        return inputString;
    }

    /**
     * Read check through the interceptor registry. A null sheet skips interception entirely.
     */
    private void assertRead(final PropSheet propSheet) {
        if (propSheet != null) {
            InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(propSheet);
        }
    }

    /**
     * Write check through the interceptor registry. Endpoints call it after assertRead, and a null
     * sheet is skipped.
     */
    private void assertModifiable(final PropSheet propSheet) {
        if (propSheet != null) {
            InterceptorRegistryLookup.getInterceptorRegistry().interceptWrite(propSheet);
        }
    }
}
