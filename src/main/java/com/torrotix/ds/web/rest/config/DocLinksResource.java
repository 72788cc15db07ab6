/*
 * Returns, on GET, a JSON object of documentation link URLs read from the DocLinks singleton.
 * getBasicJSON copies each getter into a fixed key, and some keys are shorter than their getters.
 * The elkUrl key appears only when the system configuration check passes, and the last two links
 * are added only when they have a value.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.config.DocLinks;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/docLinks")
public class DocLinksResource extends AbstractResource<DocLinks> {

    /**
     * Clients depend on the key names, so changing one changes the response format even when the
     * getter stays the same.
     */
    @Override
    protected JSONObject getBasicJSON(DocLinks docLinks) throws Exception {
        JSONObject result = new JSONObject();

        result.put("productUrl", docLinks.getProductUrl());
        result.put("tutorialUrl", docLinks.getGettingStartedTutorialUrl());
        result.put("videoUrl", docLinks.getGettingStartedVideoUrl());
        result.put("knowledgeCenterUrl", docLinks.getKnowledgeCenterUrl());
        result.put("whatsNewUrl", docLinks.getWhatsNewUrl());
        result.put("pluginsUrl", docLinks.getPluginsUrl());
        result.put("blogUrl", docLinks.getBlogUrl());
        result.put("supportUrl", docLinks.getSupportUrl());
        result.put("velocityLearnMoreUrl", docLinks.getVelocityLearnMoreUrl());
        result.put("velocityTryVelocityTodayUrl", docLinks.getVelocityTryVelocityTodayUrl());
        result.put("devopsProductSuiteUrl", docLinks.getDevOpsProductSuiteUrl());

        // Responses from servers that fail this check have no elkUrl key, so clients must handle
        // it being absent.
        if (SystemConfiguration.getInstance().isHCLServer()) {
            result.put("elkUrl", docLinks.getElkUrl());
        }

        result.put("howToSimpleDeploymentUrl", docLinks.getHowToSimpleDeploymentUrl());
        result.put("howToDeployWebApplicationUrl", docLinks.getHowToDeployWebAppUrl());
        result.put("howToDeploySnapshotsUrl", docLinks.getHowToDeploySnapshotsUrl());
        result.put("howToRunAgentUrl", docLinks.getHowToRunAgentUrl());
        result.put("propertiesOverviewUrl", docLinks.getPropertiesOverviewUrl());
        result.put("howToDesignWorkflowUrl", docLinks.getHowToDesignWorkflowUrl());
        result.put("howToSetupRolesAndPermissionsUrl", docLinks.getHowToSetupRolesAndPermissionsUrl());
        result.put("howToSetupTeamSecurityUrl", docLinks.getHowToSetupTeamSecurityUrl());
        result.put("jenkinsIntegrationUrl", docLinks.getJenkinsIntegrationUrl());
        // putOpt leaves the key out when the value is null, so these two keys may be missing.
        result.putOpt("slackWebhooksIntegrationUrl", docLinks.getSlackWebooksIntegrationUrl());
        result.putOpt("msteamsIntegrationUrl", docLinks.getMSTeamsIntegrationUrl());

        return result;
    }

    /**
     * DocLinks.getInstance() is read on every request, so the current link values are returned
     * each time.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDocLinks() throws Exception {
        return getBasicJSON(DocLinks.getInstance());
    }
}
