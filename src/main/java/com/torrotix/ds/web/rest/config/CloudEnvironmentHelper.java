/*
 * Provisions the cloud side of an environment created from a cloud blueprint (a resource template
 * whose property sheet names a cloud connection under cloudId and a pattern under patternId).
 * Blueprints without a cloud connection need nothing and are left alone.
 *
 * The blueprint's node attributes were turned into property definitions named
 * "<node id>/<attribute>" when the blueprint was imported; the values submitted with the new
 * environment under those names are the deployment parameters.
 *   - NEXT patterns (virtual system patterns) are deployed with one REST call to the cloud:
 *     the stored pattern model, with the submitted attribute values filled in, is posted to
 *     /resources/virtualSystemInstances, and the id of the new instance is kept on the
 *     environment so it can be deleted with it.
 *   - CLASSIC patterns are handed to the Weaver, which deploys them in the background and records
 *     the instance id itself.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.smartcloud.SmartCloudLookup;

import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CloudEnvironmentHelper {
    private static final Logger log = Logger.getLogger(CloudEnvironmentHelper.class);

    static final String CLOUD_ID = "cloudId";
    static final String PATTERN_ID = "patternId";
    static final String PATTERN_TYPE = "patternType";
    static final String MODEL = "model";
    static final String VIRTUAL_SYSTEM_INSTANCES = "/resources/virtualSystemInstances";

    public static CloudEnvironmentHelper getInstance() {
        return new CloudEnvironmentHelper();
    }

    /**
     * Provisions the cloud instance of the environment, if the template is a cloud blueprint.
     *
     * @param environment the new environment
     * @param template the blueprint the environment was created from, may be null
     * @param submittedJson the environment as submitted, with the deployment parameters
     */
    public void provision(Environment environment, ResourceTemplate template, JSONObject submittedJson)
            throws Exception {
        if (template == null) {
            return;
        }
        PropSheet templateProperties = template.getPropSheet();
        if (templateProperties == null) {
            return;
        }
        String cloudId = templateProperties.getPropValue(CLOUD_ID);
        if (StringUtils.isBlank(cloudId)) {
            // not a cloud blueprint
            return;
        }
        String patternId = templateProperties.getPropValue(PATTERN_ID);
        String patternType = templateProperties.getPropValue(PATTERN_TYPE);

        CloudConnection connection = getVirtualResourceFactory()
                .getCloudConnectionForId(UUID.fromString(cloudId.trim()));
        if (connection == null) {
            throw new TranslatableException("Failed to get cloud connection.");
        }

        JSONObject parameters = getDeploymentParameters(submittedJson);
        if (VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
            provisionVirtualSystem(environment, templateProperties, connection, parameters, submittedJson);
        }
        else {
            new SmartCloudLookup().getSmartCloud().getWeaver().provisionEnvironmentFromClassicPattern(
                    connection, template, patternId, environment, parameters);
        }
    }

    /**
     * The submitted values named like blueprint parameters ("<node id>/<attribute>").
     */
    JSONObject getDeploymentParameters(JSONObject submittedJson) throws JSONException {
        JSONObject result = new JSONObject();
        if (submittedJson == null) {
            return result;
        }
        Iterator<?> keys = submittedJson.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = submittedJson.get(key);
            if (key.indexOf('/') > 0 && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                result.put(key, value);
            }
        }
        return result;
    }

    private void provisionVirtualSystem(Environment environment, PropSheet templateProperties,
            CloudConnection connection, JSONObject parameters, JSONObject submittedJson) throws Exception {
        String modelText = templateProperties.getPropValue(MODEL);
        if (StringUtils.isBlank(modelText)) {
            throw new TranslatableException("The blueprint has no pattern model to deploy.");
        }
        JSONObject model = new JSONObject(modelText);
        applyParameters(model, templateProperties, parameters);

        JSONObject request = new JSONObject();
        request.put("deployment_name", getDeploymentName(environment));
        request.put(MODEL, model);
        copyIfPresent(submittedJson, "environmentProfileId", request, "environment_profile_id");
        copyIfPresent(submittedJson, "cloudGroupId", request, "cloud_group");
        copyIfPresent(submittedJson, "ipGroupId", request, "ip_group");

        VsysHelper helper = new VsysHelper(connection);
        HttpResponse response = helper.post(VIRTUAL_SYSTEM_INSTANCES, request.toString());
        int statusCode = response.getStatusLine().getStatusCode();
        String body = helper.getBody(response);
        if (!helper.isOk(statusCode)) {
            throw new TranslatableException("Error while deploying virtual system instance: %s %s",
                    String.valueOf(statusCode), body);
        }

        String instanceId = null;
        if (StringUtils.isNotBlank(body)) {
            JSONObject instance = new JSONObject(body);
            instanceId = JSONUtilities.getStringFromJsonObject(instance, "id");
        }
        if (instanceId != null) {
            environment.setInstanceId(instanceId);
        }
        else {
            log.warn("The cloud did not return an instance id for environment " + environment.getId());
        }
    }

    /**
     * Sets each node attribute that has a submitted value, converting the text to the attribute's
     * recorded type ("<node>/<attribute>_type": Integer, Boolean or String).
     */
    void applyParameters(JSONObject model, PropSheet templateProperties, JSONObject parameters)
            throws JSONException {
        JSONArray nodes = JSONUtilities.getJsonArrayFromJsonObject(model, "nodes");
        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String nodeId = JSONUtilities.getStringFromJsonObject(node, "id");
            JSONObject attributes = JSONUtilities.getJsonObjectFromJsonObject(node, "attributes");
            if (nodeId == null || attributes == null) {
                continue;
            }
            Iterator<?> names = attributes.keys();
            while (names.hasNext()) {
                String attribute = (String) names.next();
                String propName = nodeId + "/" + attribute;
                if (parameters.has(propName)) {
                    String value = String.valueOf(parameters.get(propName));
                    String type = templateProperties.getPropValue(propName + "_type");
                    attributes.put(attribute, convert(value, type));
                }
            }
        }
    }

    private Object convert(String value, String type) {
        if ("Integer".equals(type) && StringUtils.isNotBlank(value)) {
            try {
                return Integer.valueOf(value.trim());
            }
            catch (NumberFormatException e) {
                return value;
            }
        }
        if ("Boolean".equals(type) && StringUtils.isNotBlank(value)) {
            return Boolean.valueOf(value.trim());
        }
        return value;
    }

    private void copyIfPresent(JSONObject from, String fromKey, JSONObject to, String toKey)
            throws JSONException {
        if (from != null && from.has(fromKey) && !from.isNull(fromKey)) {
            to.put(toKey, from.get(fromKey));
        }
    }

    private String getDeploymentName(Environment environment) {
        return environment.getApplication().getName() + "_" + environment.getName();
    }

    private VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }
}
