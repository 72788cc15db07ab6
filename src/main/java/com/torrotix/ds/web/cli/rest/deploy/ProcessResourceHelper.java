/*
 * Extends the shared process helper with process-specific JSON output and save handling for
 * processes. Basic JSON adds the notification scheme id and the default resource ids, and extended
 * JSON adds the process webhooks and the default resources fetched through the resource factory.
 * Saving runs the superclass save first, then writes the default resources as a comma-separated id
 * list into the property sheet under "defaultResourceId" and resolves the notification scheme by
 * name. The collaborating factories come in through the protected constructor, or from
 * FactoryLookup and ResourceAPIHelper when the no-argument constructor is used.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhook;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhookFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.ds.web.param.resource.ResourceParam;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ProcessResourceHelper extends AbstractProcessResourceHelper<SecuredPersistentProcess> {

    private final NotificationFactory notificationFactory;
    private final ProcessFactory processFactory;
    private final ProcessWebhookFactory processWebhookFactory;
    private final ResourceFactory resourceFactory;
    private final ResourceAPIHelper resourceApiHelper;

    public ProcessResourceHelper() {
        this(
            FactoryLookup.getNotificationFactory(),
            FactoryLookup.getProcessFactory(),
            FactoryLookup.getProcessWebhookFactory(),
            FactoryLookup.getResourceFactory(),
            ResourceAPIHelper.getInstance()
        );
    }

    protected ProcessResourceHelper (
        NotificationFactory notificationFactory,
        ProcessFactory processFactory,
        ProcessWebhookFactory processWebhookFactory,
        ResourceFactory resourceFactory,
        ResourceAPIHelper resourceApiHelper
    ) {
        this.notificationFactory = notificationFactory;
        // Each argument is checked right after it is stored, so a null still fails construction
        // with a NullPointerException and no half-built helper is returned.
        Objects.requireNonNull(notificationFactory);

        this.processFactory = processFactory;
        Objects.requireNonNull(processFactory);

        this.processWebhookFactory = processWebhookFactory;
        Objects.requireNonNull(processWebhookFactory);

        this.resourceFactory = resourceFactory;
        Objects.requireNonNull(resourceFactory);

        this.resourceApiHelper = resourceApiHelper;
        Objects.requireNonNull(resourceApiHelper);
    }

    public JSONObject getWebhookJSON(ProcessWebhook target) throws Exception {
        JSONObject result = new JSONObject();
        // The template is rendered in BASIC form here and in EXPORT form in getExportWebhookJSON.
        JSONObject templateJson = new WebhookTemplateCLIResource().toJSON(target.getWebhookTemplate(), JSONOutputType.BASIC);
        result.put("id", target.getId());
        result.put("webhookTemplate", templateJson);
        result.put("url", target.getUrl());
        return result;
    }

    /**
     * Unlike getWebhookJSON, this leaves out the webhook's own id and keeps only the url and the
     * exported template.
     */
    public JSONObject getExportWebhookJSON(ProcessWebhook target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("url", target.getUrl());
        WebhookTemplate webhookTemplate = target.getWebhookTemplate();
        result.put("webhookTemplate", new WebhookTemplateCLIResource()
                .toJSON(webhookTemplate, JSONOutputType.EXPORT));
        return result;
    }

    @Override
    public JSONObject getBasicJSON(SecuredPersistentProcess target) throws Exception {
        JSONObject result = super.getBasicJSON(target);

        UUID notificationSchemeId = target.getNotificationSchemeId();
        if (notificationSchemeId != null) {
            result.put("notificationSchemeId", notificationSchemeId.toString());
        }

        // The property holds resource ids joined by commas, as written by setDefaultResource.
        String defaultResource = target.getPropSheet().getPropValue("defaultResourceId");
        if (!StringUtils.isEmpty(defaultResource)) {
            // Wrapping the list in brackets lets the JSONArray parser split it, so a stored value
            // such as id1,id2 becomes the text [id1,id2] and then a two-element array.
            defaultResource = "[" + defaultResource + "]";
            JSONArray defaultResourcesArr = new JSONArray(defaultResource);
            result.put("defaultResourceIds", defaultResourcesArr);
        }

        return result;
    }

    @Override
    public JSONObject getExtendedJSON(SecuredPersistentProcess target) throws Exception {
        JSONObject result = super.getExtendedJSON(target);

        JSONArray webhooks = new JSONArray();
        for (ProcessWebhook webhook : processWebhookFactory.getWebhooksForProcess(target)) {
            webhooks.put(getWebhookJSON(webhook));
        }
        result.put("webhooks", webhooks);

        //Include the default resources stored as a comma-separated id list
        String defaultResourceIds = target.getPropSheet().getPropValue("defaultResourceId");
        if(!StringUtils.isEmpty(defaultResourceIds)){
            // Blank or malformed entries are dropped silently rather than failing, so a value such
            // as id1,,bad yields a one-element list holding id1.
            List<UUID> ids = Stream.of(defaultResourceIds.split(","))
                    .filter(UUIDUtil::isUUID)
                    .map(UUIDUtil::fromString)
                    .collect(Collectors.toList());
            List<Resource> defaultResources =  resourceFactory.getResourcesForIds(ids);
            JSONArray defaultResArr = resourceApiHelper.toJSON(defaultResources, new JSONOutputFormatter[]{JSONOutputType.BASIC});
            result.put("defaultResources", defaultResArr);
        }

        return result;
    }

    @Override
    public SecuredPersistentProcess saveProcess(JSONObject submittedJson) throws Exception {
        SecuredPersistentProcess process = super.saveProcess(submittedJson);

        // A non-empty "defaultResourceIds" array takes priority; the single "defaultResourceId" is
        // only used when the array is missing or empty.
        JSONArray defaultResourceIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "defaultResourceIds");
        String defaultResourceId = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultResourceId");
        setDefaultResource(defaultResourceIds, defaultResourceId, process);

        String notificationSchemeName = submittedJson.optString("notificationScheme");
        // An explicit empty "notificationScheme" clears the scheme. When the key is absent,
        // optString also returns empty, but the code falls through to a name lookup, and if that
        // finds nothing the current scheme is kept.
        if (StringUtils.isEmpty(notificationSchemeName) && submittedJson.has("notificationScheme")) {
            process.setNotificationSchemeForId("");
        }
        else {
            NotificationScheme notificationScheme = notificationFactory.getNotificationSchemeForName(notificationSchemeName);
            if (notificationScheme != null) {
                process.setNotificationSchemeForId(notificationScheme.getId().toString());
            }
        }

        return process;
    }

    private void setDefaultResource(JSONArray defaultResourceIds, String defaultResourceId,
                                    SecuredPersistentProcess process) throws JSONException {
        // This stays null when neither input supplies an id, and that null is what gets written to
        // the property.
        String value = null;
        if((defaultResourceIds != null) && (defaultResourceIds.length() != 0)) {
            StringBuffer sbuff = new StringBuffer();
            for (int i = 0; i < defaultResourceIds.length(); i++) {
                // Each entry is resolved to a real Resource and its id is stored, so the list
                // always holds resource ids. An entry that cannot be resolved throws before
                // anything is written.
                UUID resourceId = getUuidIfResourceCanBeRestored(defaultResourceIds.get(i).toString());
                sbuff.append(resourceId.toString() + ",");
            }
            // Removes the trailing comma; the loop ran at least once because the length is
            // non-zero, so two entries a and b give a,b rather than a,b,.
            sbuff.deleteCharAt(sbuff.length()-1);
            value = sbuff.toString();
        } else if(StringUtils.isNotEmpty(defaultResourceId)) {
            UUID resourceId = getUuidIfResourceCanBeRestored(defaultResourceId);
            value = resourceId.toString();
        }

        process.getPropSheet().setPropValue("defaultResourceId", value);
        // Propagates the property sheet's dirty flag to the process, so a changed default resource
        // marks the process itself as modified.
        if(process.getPropSheet().getPersistenceData().isDirty()) {
            process.getPersistenceData().setDirty(true);
        }
    }

    private UUID getUuidIfResourceCanBeRestored(String defaultResourceId) {
        try {
            // A failed lookup surfaces as a WebApplicationException, which is rethrown as a
            // TranslatableException whose message is the response entity's text.
            Resource resource = new ResourceParam(defaultResourceId).getValue();
            return resource.getId();
        } catch (WebApplicationException we) {
            throw new TranslatableException(we.getResponse().getEntity().toString(), we);
        }
    }

    @Override
    ProcessFactory getProcessFactory() {
        return processFactory;
    }

    @Override
    Class<SecuredPersistentProcess> getEntityClass() {
        return SecuredPersistentProcess.class;
    }

    @Override
    String getTestHttpValuesUrl(SecuredPersistentProcess target) {
        // Relative REST path that embeds this process's id.
        return "rest/process/" + target.getId().toString() + "/propDefs/resolveHttpValues";
    }

}
