/*
 * Resolves help and documentation link URLs by property key, from a bundled defaults properties
 * resource and an optional override file on the server. One shared instance serves all callers,
 * and every getter goes through getProperty. getProperty loads both property sets lazily on first
 * use and caches them for the life of the instance. The two init methods let a caller supply file
 * paths or ready Properties instead, but they only take effect if called before the first lookup.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DocLinks {
    /**
     * Property keys looked up in both the default and override sets; each public getter reads
     * exactly one of these keys.
     */
    static final String PRODUCT_URL = "server.product.url";
    static final String TUTORIAL_URL = "server.getting_started_tutorial.url";
    static final String VIDEO_URL = "server.getting_started_video.url";
    static final String KNOWLEDGE_CENTER_URL = "server.knowledge.center.url";
    static final String WHATS_NEW_URL = "server.whats.new.url";
    static final String PLUGINS_URL = "server.plugins.url";
    static final String BLOG_URL = "server.blog.url";
    static final String SUPPORT_URL = "server.support.url";
    static final String VELOCITY_LEARN_MORE_URL = "server.velocity.learn_more.url";
    static final String VELOCITY_TRY_VELOCITY_TODAY_URL = "server.velocity.try_velocity_today.url";
    static final String DEVOPS_PRODUCT_SUITE_URL = "server.devops.product.suite.url";
    static final String ELK_URL = "server.elk.url";
    static final String HOWTO_SIMPLE_DEPLOYMENT_URL = "server.howto.simple.deployment.url";
    static final String HOWTO_DEPLOY_WEB_APP_URL = "server.howto.deploy.web.app.url";
    static final String HOWTO_DEPLOY_SNAPSHOTS_URL = "server.howto.deploy.snapshots.url";
    static final String HOWTO_RUN_AGENT_URL = "server.howto.run.agent.url";
    static final String PROPERTIES_OVERVIEW_URL = "server.properties.overview.url";
    static final String HOWTO_DESIGN_WORKFLOW_URL = "server.howto.design.workflow.url";
    static final String HOWTO_SETUP_ROLES_PERMISSIONS_URL = "server.howto.setup.roles.permissions.url";
    static final String HOWTO_SETUP_TEAM_SECURITY_URL = "server.howto.setup.team.security.url";
    static final String JENKINS_INTEGRATION_URL = "server.jenkins.integration.url";
    static final String SLACK_WEBHOOKS_TEMPLATES_INTEGRATION_URL = "server.slackwebhooktemplates.integration.url";
    static final String MSTEAMS_INTEGRATION_URL = "server.msteams.integration.url";

    private static final Logger log = Logger.getLogger(DocLinks.class);

    /**
     * Created lazily by getInstance; protected, so subclasses can read or assign it.
     */
    protected static volatile DocLinks instance;
    /**
     * Null until set by initWithPropertiesFilePaths or filled in with the built-in default name
     * during the first load.
     */
    private String defaultPropertiesFilePath;
    private String overridePropertiesFilePath;
    /**
     * Cached loaded sets; null means not yet loaded, and the next getProperty call triggers the
     * load.
     */
    private Properties defaultProperties;
    private Properties overrideProperties;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized DocLinks getInstance() {
        if (instance == null) {
            instance = new DocLinks();
        }
        return instance;
    }

    public String getProductUrl() {
        return getProperty(PRODUCT_URL);
    }

    public String getGettingStartedTutorialUrl() {
        return getProperty(TUTORIAL_URL);
    }

    public String getGettingStartedVideoUrl() {
        return getProperty(VIDEO_URL);
    }

    public String getKnowledgeCenterUrl() {
        return getProperty(KNOWLEDGE_CENTER_URL);
    }

    public String getWhatsNewUrl() {
        return getProperty(WHATS_NEW_URL);
    }

    public String getPluginsUrl() {
        return getProperty(PLUGINS_URL);
    }

    public String getBlogUrl() {
        return getProperty(BLOG_URL);
    }

    public String getSupportUrl() {
        return getProperty(SUPPORT_URL);
    }

    public String getVelocityLearnMoreUrl() {
        return getProperty(VELOCITY_LEARN_MORE_URL);
    }

    public String getVelocityTryVelocityTodayUrl() {
        return getProperty(VELOCITY_TRY_VELOCITY_TODAY_URL);
    }

    public String getDevOpsProductSuiteUrl() {
        return getProperty(DEVOPS_PRODUCT_SUITE_URL);
    }

    public String getElkUrl() {
        return getProperty(ELK_URL);
    }

    public String getHowToSimpleDeploymentUrl() {
        return getProperty(HOWTO_SIMPLE_DEPLOYMENT_URL);
    }

    public String getHowToDeployWebAppUrl() {
        return getProperty(HOWTO_DEPLOY_WEB_APP_URL);
    }

    public String getHowToDeploySnapshotsUrl() {
        return getProperty(HOWTO_DEPLOY_SNAPSHOTS_URL);
    }

    public String getHowToRunAgentUrl() {
        return getProperty(HOWTO_RUN_AGENT_URL);
    }

    public String getPropertiesOverviewUrl() {
        return getProperty(PROPERTIES_OVERVIEW_URL);
    }

    public String getHowToDesignWorkflowUrl() {
        return getProperty(HOWTO_DESIGN_WORKFLOW_URL);
    }

    public String getHowToSetupRolesAndPermissionsUrl() {
        return getProperty(HOWTO_SETUP_ROLES_PERMISSIONS_URL);
    }

    public String getHowToSetupTeamSecurityUrl() {
        return getProperty(HOWTO_SETUP_TEAM_SECURITY_URL);
    }

    public String getJenkinsIntegrationUrl() {
        return getProperty(JENKINS_INTEGRATION_URL);
    }

    public String getSlackWebooksIntegrationUrl() {
        return getProperty(SLACK_WEBHOOKS_TEMPLATES_INTEGRATION_URL);
    }

    public String getMSTeamsIntegrationUrl() {
        return getProperty(MSTEAMS_INTEGRATION_URL);
    }

    /**
     * Only changes where files are read from; if the properties are already loaded, the cached
     * sets stay in use and these paths are ignored.
     */
    protected synchronized void initWithPropertiesFilePaths(String defaultPropPath, String overridePropPath) {
        this.defaultPropertiesFilePath = defaultPropPath;
        this.overridePropertiesFilePath = overridePropPath;
    }

    /**
     * Replaces both cached sets directly and skips file loading; a null argument makes getProperty
     * load that set from its path on the next lookup.
     */
    protected synchronized void initWithProperties(Properties defaultProp, Properties overrideProp) {
        this.defaultProperties = defaultProp;
        this.overrideProperties = overrideProp;
    }

    /**
     * Synchronized, so the lazy load and the reads of the cached sets happen under one lock per
     * instance.
     */
    private synchronized String getProperty(String propName) {
        if (defaultProperties == null) {
            defaultProperties = getDefaultProperties();
        }

        if (overrideProperties == null) {
            overrideProperties = getOverrideProperties();
        }

        String defaultUrl = defaultProperties.getProperty(propName);
        // The override wins when its key is present; an absent key falls back to the default
        // value, which is null when neither set has the key.
        String url = overrideProperties.getProperty(propName, defaultUrl);

        // A key that is present but blank in the override file, e.g. server.blog.url= with nothing
        // after it, yields an empty string above, so it is replaced by the default here rather
        // than returned.
        if (StringUtils.isBlank(url)) {
            url = defaultUrl;
        }

        return url;
    }

    private Properties getDefaultProperties() {
        Properties prop = new Properties();

        if (defaultPropertiesFilePath == null) {
            // Without an explicit path, the resource is named after the class, giving
            // DocLinks.properties, looked up through the class loader.
            defaultPropertiesFilePath = getClass().getSimpleName() + ".properties";
        }

        InputStream inputStream =  getClass().getClassLoader().getResourceAsStream(defaultPropertiesFilePath);
        // A missing defaults resource is fatal; the field stays null, so every later lookup
        // retries the load and throws again.
        if (inputStream == null) {
            throw new RuntimeException(defaultPropertiesFilePath + " not found.");
        }

        try {
            prop.load(inputStream);
        } catch (IOException e) {
            throw new RuntimeException("Unable to load " + defaultPropertiesFilePath, e);
        } finally {
            // The stream is closed in all cases; a failure while closing is ignored so it cannot
            // replace the load result or its exception.
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignored
            }
        }
        return prop;
    }

    private Properties getOverrideProperties() {
        Properties prop = new Properties();

        if (overridePropertiesFilePath == null) {
            // When no path was injected, the override location comes from the server layout
            // service.
            overridePropertiesFilePath = ServerLayoutService.getInstance().getDocLinkOverrideFile().toString();
        }

        try (FileInputStream in = new FileInputStream(overridePropertiesFilePath)) {
            prop.load(in);
        } catch (FileNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("getting-started-custom-urls.properties file not found. ", e);
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("getting-started-custom-urls.properties file load failed. ", e);
            }
        }
        return prop;
    }
}
