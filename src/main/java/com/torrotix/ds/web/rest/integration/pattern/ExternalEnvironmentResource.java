/*
 * JSON form of the external (blueprint designer) environments linked to a local environment. The
 * keys follow the externalEnvironment object EnvironmentResource reads when the link is created:
 * id and name are those of the external environment, the blueprint and configuration keys describe
 * what it was provisioned from, and localId is the row's own id.
 */
package com.torrotix.ds.web.rest.integration.pattern;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;

import org.codehaus.jettison.json.JSONObject;

public class ExternalEnvironmentResource extends AbstractResource<ExternalEnvironment> {

    public static ExternalEnvironmentResource getInstance() {
        return new ExternalEnvironmentResource();
    }

    @Override
    protected JSONObject getBasicJSON(ExternalEnvironment extEnvironment) throws Exception {
        JSONObject result = new JSONObject();
        result.put("localId", extEnvironment.getId());
        result.put("id", extEnvironment.getExternalId());
        result.put("name", extEnvironment.getName());
        result.put("dateCreated", extEnvironment.getDateCreated());
        result.put("blueprintId", extEnvironment.getExternalBlueprintId());
        result.put("blueprintName", extEnvironment.getExternalBlueprintName());
        result.put("blueprintVersion", extEnvironment.getExternalBlueprintVersion());
        result.put("blueprintURL", extEnvironment.getExternalBlueprintUrl());
        result.put("configId", extEnvironment.getExternalConfigurationId());
        result.put("configName", extEnvironment.getExternalConfigurationName());
        result.put("configVersion", extEnvironment.getExternalConfigurationVersion());
        result.put("deleted", extEnvironment.isDeleted());
        PatternIntegrationProvider provider = extEnvironment.getLandscaperIntegrationProvider();
        if (provider != null) {
            result.put("integrationProviderId", provider.getId());
            result.put("integrationProviderName", provider.getName());
        }
        return result;
    }
}
