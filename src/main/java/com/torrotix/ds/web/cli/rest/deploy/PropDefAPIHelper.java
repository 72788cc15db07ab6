/*
 * Converts property definitions to and from JSON for the REST layer. getPropDefJSON renders a
 * definition for display or export, and setValuesFromJSON applies a submitted object onto an
 * existing definition. importPropertyDefs and getOrCreatePropDefInGroup find or create definitions
 * and then hand them to setValuesFromJSON. Writes run in the Hibernate session from txman, whose
 * flush mode setValuesFromJSON holds at COMMIT and then restores. Secure defaults pass through
 * cryptStringUtil, and HTTP-based definitions get a resolve URL built from the owning sheet
 * definition. A definition must already have a PropSheetDef before setValuesFromJSON is called.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

public class PropDefAPIHelper extends AbstractResource<PropDef> {

    /**
     * Mask sent in place of secret values; a submitted value equal to it means "unchanged" and
     * leaves a secure default as stored.
     */
    private static final String SECURE_PROP_OBFUSCATE = "****";
    // A stored secure value longer than this threshold and more than the expansion factor
    // times the length of its decrypted value is rewritten on save
    private static final int OVERLARGE_SECVAL_REPAIR_THRESHOLD = 65536;
    /**
     * Worked case: a raw stored value of 70000 chars whose decrypted value is 30000 chars passes
     * both tests (70000 > 65536 and 70000 > 2.0 * 30000 = 60000). A raw value of 70000 chars over
     * 40000 decrypted chars does not (70000 < 80000).
     */
    private static final double OVERLARGE_SECVAL_EXPANSION_FACTOR = 2.0;

    /**
     * Shared instance built with the default transaction manager and crypt wrapper; callers that
     * need other collaborators use the package-private constructor.
     */
    private static PropDefAPIHelper instance = new PropDefAPIHelper();

    private final TxManagerReference txman;
    private final CryptStringUtilWrapper cryptStringUtil;

    public static PropDefAPIHelper getInstance() {
        return instance;
    }

    public PropDefAPIHelper() {
        this(UDTxManagerReference.INSTANCE, CryptStringUtilWrapper.INSTANCE);
    }

    /**
     * Both collaborators are required up front so a null fails here rather than at the first
     * session or decrypt call.
     */
    PropDefAPIHelper(TxManagerReference txman, CryptStringUtilWrapper cryptStringUtil) {
        this.txman = Objects.requireNonNull(txman);
        this.cryptStringUtil = Objects.requireNonNull(cryptStringUtil);
    }

    @Override
    protected JSONObject getBasicJSON(PropDef propDef) throws JSONException {
        return getPropDefJSON(propDef, false);
    }

    @Override
    protected JSONObject getExportJSON(PropDef propDef) throws Exception {
        return getPropDefJSON(propDef, true);
    }

    /**
     * The export form drops the id and the resolve URL, and it carries the raw default value; the
     * display form carries the safe default value instead.
     */
    private JSONObject getPropDefJSON(PropDef propDef, boolean export) throws JSONException {
        JSONObject propertyJsonObject = new JSONObject();
        if (!export) {
            propertyJsonObject.put("id", propDef.getId());
            if (propDef.getType().isHttpBased()) {
                String propSheetDefParam;
                PropSheetDef propSheetDef = propDef.getPropSheetDef();
                // Worked case: a versioned sheet definition with path "a/b" gives "a&b", which
                // encodes to "a%26b", then "a%26b.-1". A definition named p then gets
                // "property/propSheetDef/a%26b.-1/resolveHttpValues/p".
                if (propSheetDef.isVersioned()) {
                    propSheetDefParam = URLEncoder.encode(propSheetDef.getPersistenceData().getPath().replace('/', '&'), StandardCharsets.UTF_8) + ".-1";
                }
                else {
                    // An unversioned sheet definition is addressed by its id alone.
                    propSheetDefParam = propSheetDef.getId().toString();
                }
                
                HttpPropInfo info = propDef.getHttpPropInfo();
                
                // if this has been set on the object then use that value
				// else use the default URL
				if (info.getResolveHttpValuesUrl() != null && !info.getResolveHttpValuesUrl().isEmpty()) {
					propertyJsonObject.put("resolveHttpValuesUrl", info.getResolveHttpValuesUrl());
				} else {
					propertyJsonObject.put("resolveHttpValuesUrl", 
							"property/propSheetDef/" + propSheetDefParam + "/resolveHttpValues/" + propDef.getName());
				}
            }
        }
        propertyJsonObject.put("name", propDef.getName());
        propertyJsonObject.put("label", propDef.getLabel());
        propertyJsonObject.put("pattern", propDef.getPattern());
        
        propertyJsonObject.put("type", propDef.getTypeName());
      
        propertyJsonObject.put("isHidden", propDef.isHidden());

        if (export) {
            propertyJsonObject.put("value", propDef.getRawDefaultValue());
        }
        else {
            // getRawDefaultValue is kept for export only, so a display response never carries the
            // raw stored default.
            propertyJsonObject.put("value", propDef.getSafeDefaultValue());
        }
        propertyJsonObject.put("defaultLabel", propDef.getDefaultLabel());
        propertyJsonObject.put("required", propDef.isRequired());
        propertyJsonObject.put("description", propDef.getDescription());
        propertyJsonObject.put("placeholder", propDef.getPlaceholder());

        // Allowed values and HTTP settings are added in both display and export forms.
        if (propDef.getType() != null) {
            if (propDef.getType().hasAllowedValues()) {
                List<PropDefAllowedValue> allowedValues = propDef.getAllowedValues();
                JSONArray allowedValueJsonArray = getAllowedValuesJson(allowedValues);
                propertyJsonObject.put("allowedValues", allowedValueJsonArray);
            }
            if (propDef.getType().isHttpBased()) {
                HttpPropInfo info = propDef.getHttpPropInfo();
                propertyJsonObject.put("httpAuthenticationType", info.getHttpAuthenticationType().toString());
                propertyJsonObject.put("httpUrl", info.getUrl());
                if (!StringUtil.isEmpty(info.getUsername())) {
                    propertyJsonObject.put("httpUsername", info.getUsername());
                }
                // The password is sent twice: masked for display, and as the stored encrypted
                // string so a round trip can send it back.
                if (!StringUtil.isEmpty(info.getPassword())) {
                    propertyJsonObject.put("httpPassword", SECURE_PROP_OBFUSCATE);
                    propertyJsonObject.put("httpEncryptedPassword", info.getPassword());
                }
                propertyJsonObject.put("httpFormat", info.getFormatName());
                propertyJsonObject.put("httpBasePath", info.getBasePath());
                propertyJsonObject.put("httpValuePath", info.getValuePath());
                propertyJsonObject.put("httpLabelPath", info.getLabelPath());
            }
        }

        return propertyJsonObject;
    }

    public JSONObject getAllowedValueJson(PropDefAllowedValue allowedValue) throws JSONException {
        JSONObject allowedValueJsonObject = new JSONObject();
        allowedValueJsonObject.put("label", allowedValue.getLabel());
        allowedValueJsonObject.put("value", allowedValue.getValue());
        return allowedValueJsonObject;
    }

    /**
     * Keeps the list order; an empty list gives an empty array.
     */
    public JSONArray getAllowedValuesJson(List<PropDefAllowedValue> allowedValues) throws JSONException {
        JSONArray allowedValueJsonArray = new JSONArray();
        for (PropDefAllowedValue allowedValue : allowedValues) {
            allowedValueJsonArray.put(getAllowedValueJson(allowedValue));
        }
        return allowedValueJsonArray;
    }


    /**
     * Every field falls back to the current value of the definition when the key is missing,
     * except "required", which is left alone, and "allowedValues", which keeps the existing list.
     * Validation failures throw after the definition has already been partly changed.
     */
    public void setValuesFromJSON(PropDef propDef, JSONObject submittedJson) throws JSONException {
        // Deactivate auto-flush while the properties are updated; the previous mode is restored afterwards
        FlushMode currentMode = getFlushMode();
        try {
        // COMMIT mode stops Hibernate from flushing before queries, such as loading the sheet list
        // below, while the definition is half-updated. The flush right after pushes out changes
        // pending from before this call.
        setFlushMode(FlushMode.COMMIT);
        flush();

            PropSheetDef propSheetDef = propDef.getPropSheetDef();
            if (propSheetDef == null) {
                throw new IllegalArgumentException("Must set a PropSheetDef on a PropDef before passing it to this method.");
            }

            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name", propDef.getName());
            String label = JSONUtilities.getStringFromJsonObject(submittedJson, "label", propDef.getLabel());
            String pattern = JSONUtilities.getStringFromJsonObject(submittedJson, "pattern", propDef.getPattern());
            String value = JSONUtilities.getStringFromJsonObject(submittedJson, "value", propDef.getDefaultValue());
            String defaultLabel = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultLabel", propDef.getDefaultLabel());
            Boolean required = JSONUtilities.getBooleanFromJsonObject(submittedJson, "required");
            String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description", propDef.getDescription());
            String placeholder = JSONUtilities.getStringFromJsonObject(submittedJson, "placeholder", propDef.getPlaceholder());
            String typeName = JSONUtilities.getStringFromJsonObject(submittedJson, "type", propDef.getTypeName());

            JSONArray allowedValuesArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "allowedValues");

            List<JSONObject> allowedValues = null;

            if (allowedValuesArray != null) {
                allowedValues = new ArrayList<JSONObject>();

                for (int i = 0; i < allowedValuesArray.length(); i++) {
                    JSONObject allowedValueObject = allowedValuesArray.getJSONObject(i);
                    allowedValues.add(allowedValueObject);
                }
            }

            PropDef.PropDefType type = propDef.getType();
            if (!StringUtil.isEmpty(typeName)) {
                // Enum valueOf throws IllegalArgumentException for a type name that is not a
                // constant.
                type = PropDef.PropDefType.valueOf(typeName);
            }
            // Captured before any change so it can be compared with the new default and matched
            // against existing sheet values.
            String oldValue = propDef.getDefaultValue();

            // The type is set first because later branches and isSecure depend on it.
            propDef.setType(type);

            if (StringUtils.isNotEmpty(name)) {
                propDef.setName(name);
            }
            // Runs after the rename, so an empty label takes the new name.
            if ((label == null) || (label.length() == 0)) {
                propDef.setLabel(propDef.getName());
            }
            else {
                propDef.setLabel(label);
            }
            if (required != null) {
                propDef.setRequired(required);
            }
            propDef.setPattern(pattern);
            propDef.setDescription(description);
            propDef.setPlaceholder(placeholder);

            // The existing allowed values are replaced only when the array is present. Each entry
            // needs a non-blank value, and an empty label falls back to the value.
            if (type.hasAllowedValues()) {
                if (allowedValues != null) {
                    propDef.removeAllAllowedValues();

                    for (JSONObject allowedValue : allowedValues) {
                        String propLabel = JSONUtilities.getStringFromJsonObject(allowedValue, "label");
                        String propValue = JSONUtilities.getStringFromJsonObject(allowedValue, "value");

                        if (StringUtils.isBlank(propValue)) {
                            throw new TranslatableException("Allowed value cannot be empty or only whitespace.");
                        }

                        if ((propLabel == null) || (propLabel.length() == 0)) {
                            propLabel = propValue;
                        }

                        propDef.addAllowedValue(propValue, propLabel);
                    }
                }
            }
            else if (type.isHttpBased()) {
                HttpPropInfo info = propDef.getHttpPropInfo();
                HttpPropInfo.HttpAuthenticationType httpAuthType =
                        JSONUtilities.getEnumFromJsonObject(
                                submittedJson, HttpPropInfo.HttpAuthenticationType.class, "httpAuthenticationType");
                String url = JSONUtilities.getStringFromJsonObject(submittedJson, "httpUrl", info.getUrl());
                String username = JSONUtilities.getStringFromJsonObject(submittedJson, "httpUsername", info.getUsername());
                String password = JSONUtilities.getStringFromJsonObject(submittedJson, "httpPassword", info.getPassword());
                String format = JSONUtilities.getStringFromJsonObject(submittedJson, "httpFormat", info.getFormatName());
                String basePath = JSONUtilities.getStringFromJsonObject(submittedJson, "httpBasePath", info.getBasePath());
                String valuePath = JSONUtilities.getStringFromJsonObject(submittedJson, "httpValuePath", info.getValuePath());
                String labelPath = JSONUtilities.getStringFromJsonObject(submittedJson, "httpLabelPath", info.getLabelPath());
                String resolveUrl = JSONUtilities.getStringFromJsonObject(submittedJson, "resolveHttpValuesUrl", info.getResolveHttpValuesUrl());
                
                // The auth type is changed only when the key is present, because
                // getEnumFromJsonObject has no fallback to the current value.
                if (submittedJson.has("httpAuthenticationType")) {
                    info.setHttpAuthenticationType(httpAuthType);
                }
                info.setUrl(url);
                info.setUsername(username);
                try {
                    info.setPassword(password);
                }
                catch (GeneralSecurityException e) {
                    throw new TranslatableException("Unable to encrypt password for HTTP property.");
                }
                info.setFormatName(format);
                info.setBasePath(basePath);
                info.setValuePath(valuePath);
                info.setLabelPath(labelPath);
                // A null resolve URL (none submitted and none stored) is rebuilt by the same rule
                // as getPropDefJSON, using the possibly renamed definition.
                if (resolveUrl != null) {
                	// Just set the resolve url
                	info.setResolveHttpValuesUrl(resolveUrl);
                }
                else {
                	// Set the default resolve url
	                String propSheetDefParam;
	                if (propSheetDef.isVersioned()) {
	  					propSheetDefParam = URLEncoder.encode(propSheetDef.getPersistenceData().getPath().replace('/', '&'), StandardCharsets.UTF_8) + ".-1";
	  				}
	  				else {
	  					propSheetDefParam = propSheetDef.getId().toString();
	  				}
	                info.setResolveHttpValuesUrl(
	                		"property/propSheetDef/" + propSheetDefParam + "/resolveHttpValues/" + propDef.getName());
                }
            }
            // set the value after the type change
            if (!propDef.isSecure()) {
                // A non-secure default is taken as submitted, even if null or empty.
                propDef.setDefaultValue(value);
            } else if ( !SECURE_PROP_OBFUSCATE.equals(value) ) {
            	// A secure default arrives encrypted (as sent in httpEncryptedPassword-style form)
            	// and is decrypted before comparison and storage.
            	value = cryptStringUtil.decrypt(value);
            	// Only when the submitted secret equals the current default and the stored raw
            	// form is oversized is the default cleared before being set again, so the same
            	// secret is stored anew.
            	if (value != null && value.equals(oldValue)) {
            	    String raw = propDef.getRawDefaultValue();
            	    int rawLen = raw.length();
            	    int decryptedLen = value.length();
                    if ((rawLen > OVERLARGE_SECVAL_REPAIR_THRESHOLD)
                            && (rawLen > OVERLARGE_SECVAL_EXPANSION_FACTOR * decryptedLen)) { // heuristic to blank out
                        propDef.setDefaultValue("");
                    }
            	}
                propDef.setDefaultValue(value);
            }
            propDef.setDefaultLabel(defaultLabel);

            String checkValue = propDef.getDefaultValue(); // could be slightly different from param
            if (!propDef.isValidValue(checkValue)) {
                throw new TranslatableException("Default value '%s' is not valid for pattern '%s'.",
                        checkValue, propDef.getPattern());
            }
            if (type.hasAllowedValues()) {
                List<String> allowedValueStrings = propDef.getAllowedValueStrings();
                // A type with allowed values must end with at least one.
                if (allowedValueStrings.isEmpty()) {
                    throw new TranslatableException("Allowed Values is required.");
                }
                if (StringUtils.isNotEmpty(checkValue)) {
                    Stream<String> checkStream = Stream.of(checkValue);
                    // Worked case: a multi-valued default "a,b" is checked as "a" and "b". "a, b"
                    // yields " b", which fails unless " b" is itself allowed.
                    if (type.isMultiValued()){
                        checkStream = Arrays.stream(checkValue.split(","));
                    }
                    Optional<String> violation = checkStream.filter(candidate -> !allowedValueStrings.contains(candidate)).findFirst();
                    if (violation.isPresent()) {
                        String allowedListStr = String.join(", ", allowedValueStrings);
                        throw new TranslatableException("Default value '%s' does not match allowed values: %s", violation.get(), allowedListStr);
                    }
                }
            }

            // Sheets are updated only when the default really changed. A sheet keeps its own value
            // unless it is unset or still equals the old default.
            if (!StringUtils.equals(oldValue, checkValue)) {
                Set<PropSheet> propSheets = propSheetDef.getPropSheetList();
                for (PropSheet propSheet : propSheets) {
                    String existingValue = propSheet.getPropValue(name);
                    if (existingValue != null && !existingValue.equals(oldValue)) {
                        // do not overwrite existing value unless it started as the previous default value
                        continue;
                    }

                    if (propDef.isSecure()) {
                        // value here is the decrypted form for secure definitions;
                        // setSecurePropValue receives the plain secret.
                        propSheet.setSecurePropValue(name, value);

                    }
                    else {
                        propSheet.setPropValue(name, value);
                    }
                }
            }
        } finally {
            // Runs on success and on every exception, so the caller's session mode is always
            // restored and this call's changes are flushed.
            setFlushMode(currentMode);
            flush();
        }
    }

    /**
     * Construct property definitions from json and add them to an existing prop sheet def.
     */
    public void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade)
            throws JSONException {
        // Filled only on upgrade; it holds the sheet definition's direct definitions before the
        // import, by name.
        Map<String, PropDef.PropDefType> name2type = new HashMap<>();
        if (isUpgrade) {
            for (PropDef prop : sheetDef.getDirectPropDefList()) {
                name2type.put(prop.getName(), prop.getType());
            }
        }

        Map<String, PropDef.PropDefType> newName2newType = new HashMap<>();
        for (int i = 0; i < propDefJson.length(); i++) {
            JSONObject prop = propDefJson.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(prop, "name");
            PropDef.PropDefType propType = JSONUtilities.getEnumFromJsonObject(prop, PropDef.PropDefType.class, "type");

            if (isUpgrade) {
                newName2newType.put(propName, propType);
                PropDef.PropDefType oldPropType = name2type.get(propName);
                // Worked case: existing x is TEXT and the import has x as SELECT, so x is removed
                // here and recreated below with the new type.
                if (oldPropType != null && propType != oldPropType) {
                    sheetDef.removePropDef(sheetDef.getDirectPropDef(propName));
                }
            }

            // A definition with the same name and type is reused, so an upgrade keeps its identity
            // and only its fields change.
            PropDef propDef = sheetDef.getDirectPropDef(propName);
            if (propDef == null) {
                propDef = sheetDef.createPropDef(propType, propName);
            }

            setValuesFromJSON(propDef, prop);
            // Positions follow the JSON array order, so entry i ends at index i.
            sheetDef.movePropDef(propDef, i);
        }

        if (isUpgrade) {
            // remove the previous prop defs that are not in the imported json
            name2type.keySet().removeAll(newName2newType.keySet());
            for (String name : name2type.keySet()) {
                sheetDef.removePropDef(sheetDef.getDirectPropDef(name));
            }
        }
    }

    /**
     * The type is used only when a new definition is created; a reused one keeps its type.
     */
    public PropDef getOrCreatePropDefInGroup(PropSheetDef group, JSONObject propDefJson) {
        String name = JSONUtilities.getStringFromJsonObject(propDefJson, "name");
        PropDef.PropDefType type = JSONUtilities.getEnumFromJsonObject(propDefJson, PropDef.PropDefType.class, "type");
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(propDefJson, "existingId");

        /* 
        * check if this one already exists
        * If it does with the same name, then we will reuse this one
        * If none has that name but an existing id is given, the prop with that id is used
        * Otherwise a new one is created
        */

         PropDef propDef = group.getPropDef(name);
        // check if we found a prefdef with the given name
        if (propDef != null) {
            // a given existingId must match the prop found by name
            if (existingId != null && !existingId.equals(propDef.getId())) {
                // The name is already taken by a different definition than the one the caller
                // named by id.
                throw new TranslatableException("A PropDef named %s already exists in this PropSheetDef.", propDef.getName());
            }
        } 
        // if not then if existingId is set, this one already exists in the group but has a different name
            else if (existingId != null) {
                // This supports renaming: the definition is found by id and the caller then
                // applies the new name.
                propDef = group.getPropDef(existingId);
            }
            else {
                propDef = group.createPropDef(type, name);
            }

        return propDef;
    }

    /**
     * The three session helpers read and change the current session from txman, so they must run
     * inside an open session.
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
}
