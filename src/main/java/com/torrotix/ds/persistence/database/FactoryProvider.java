/*
 * Declares one access point through which callers obtain each of the system's factory objects by a
 * no-argument getter, without knowing the class that supplies them. The interface holds no state
 * and imposes no call order; every method simply returns an object of the named factory type. The
 * return types come from deploy configuration, runtime, agents, resources, processes, tasks,
 * plugins, monitors, webhooks, secrets and the security persistence package. Implementations
 * decide whether repeated calls return the same object or a new one.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.ds.UCReleaseFactory;
import com.torrotix.ds.cleanup.HistoryCleanupRecordFactory;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ResterFactory;
import com.torrotix.ds.monitor.agent.AgentMonitorFactory;
import com.torrotix.ds.monitor.application.ApplicationMonitorFactory;
import com.torrotix.ds.monitor.component.ComponentMonitorFactory;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorFactory;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.plugin.DigestFactory;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.plugin.PluginXmlParserFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.repl.codestation.CodestationPointerFactory;
import com.torrotix.ds.secret.SecretStoreFactory;
import com.torrotix.ds.secret.vault.VaultAppRoleFactory;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplateFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTriggerFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.java.JavaPackageFactory;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreFactory;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.AgentUsageFactory;
import com.torrotix.ds.subsys.deploy.logging.LoggingConfigFactory;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContextFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.locking.LockRequestFactory;
import com.torrotix.ds.subsys.locking.LockableFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.activity.CopiedActivityFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.DeploymentRequestFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.report.domain.RecentReportRecordFactory;
import com.torrotix.ds.subsys.report.domain.ReportFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.subsys.system.DiagnosticFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalTaskFactory;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhookFactory;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhookFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookMessageFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplateFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.file.SshFactory;
import com.torrotix.ds.util.thread.ThreadFactory;
import com.torrotix.ds.version.ServerVersionRecordFactory;
import com.torrotix.ds.web.tasks.TaskResponseTokenFactory;
import com.torrotix.ds.zos.ZInventoryFactory;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.AuthNonceFactory;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.AuthorizationRealmFactory;
import com.torrotix.security.persistence.EventFactory;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.GroupMapperFactory;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTeamMappingsFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.UserGroupTeamMappingsFactory;
import com.torrotix.security.persistence.UserTeamMappingsFactory;

/**
 * No method has a default body, so every implementing class must supply all of them, and adding a
 * method here breaks each implementation until it adds a matching one.
 */
public interface FactoryProvider {
    /**
     * Getters for deploy configuration, application processes, versions and runtime come first;
     * order in the interface has no effect on behaviour.
     */
    DeployConfigFactory getDeployConfigFactory();

    ApplicationProcessFactory getApplicationProcessFactory();

    VersionFactory getVersionFactory();

    DeployRuntimeFactory getDeployRuntimeFactory();

    TagFactory getTagFactory();

    ResourceFactory getResourceFactory();

    CalendarFactory getCalendarFactory();

    AgentFactory getAgentFactory();

    ServerFactory getServerFactory();

    AgentPoolFactory getAgentPoolFactory();

    RelayFactory getRelayFactory();

    EnvironmentFactory getEnvironmentFactory();

    EnvironmentTemplateFactory getEnvironmentTemplateFactory();

    DeploymentTriggerFactory getDeploymentTriggerFactory();

    VirtualResourceFactory getVirtualResourceFactory();

    CopiedActivityFactory getCopiedActivityFactory();

    AgentRequestRecordFactory getAgentRequestRecordFactory();

    ApplicationFactory getApplicationFactory();

    ProcessFactory getProcessFactory();

    ExternalApprovalProcessFactory getExternalApprovalProcessFactory();

    /**
     * DeployInventoryFactory is imported from com.torrotix.air.inventory, outside the
     * com.torrotix.ds tree that most other return types come from.
     */
    DeployInventoryFactory getDeployInventoryFactory();

    DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory();

    ExternalEnvironmentFactory getExternalEnvironmentFactory();

    PatternIntegrationProviderFactory getPatternIntegrationProviderFactory();

    ComponentProcessFactory getComponentProcessFactory();

    ComponentFactory getComponentFactory();

    StatusFactory getStatusFactory();

    ApplicationProcessRequestFactory getApplicationProcessRequestFactory();

    ComponentProcessRequestFactory getComponentProcessRequestFactory();

    ProcessRequestFactory getProcessRequestFactory();

    DeploymentRequestFactory getDeploymentRequestFactory();

    SnapshotFactory getSnapshotFactory();

    HistoryCleanupRecordFactory getHistoryCleanupRecordFactory();

    ComponentTemplateFactory getComponentTemplateFactory();

    ApplicationTemplateFactory getApplicationTemplateFactory();

    ApprovalProcessFactory getApprovalProcessFactory();

    ReportFactory getReportFactory();

    ServerVersionRecordFactory getServerVersionRecordFactory();

    PatternApplicationProcessFactory getPatternApplicationProcessFactory();

    ConfigTemplateFactory getConfigTemplateFactory();

    PostProcessingScriptFactory getPostProcessingScriptFactory();

    WorkflowFactory getWorkflowFactory();

    TaskFactory getTaskFactory();

    DiagnosticFactory getDiagnosticFactory();

    StackExecutionRecordFactory getStackExecutionRecordFactory();

    SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory();

    LockRequestFactory getLockRequestFactory();

    ApprovalTaskFactory getApprovalTaskFactory();

    /**
     * FileFactory and SshFactory (below) both come from com.torrotix.ds.util.file.
     */
    FileFactory getFileFactory();

    AutomationPluginFactory getAutomationPluginFactory();

    ResterFactory getResterFactory();

    UDHttpClientFactory getUDHttpClientFactory();

    DigestFactory getDigestFactory();

    PluginXmlParserFactory getPluginXmlParserFactory();

    VCDOMFactory getVCDOMFactory();

    PluginDOMFactory getPluginDOMFactory();

    SshFactory getSshFactory();

    TransientResourceFactory getTransientResourceFactory();

    /**
     * The four monitor getters return separate types for agents, applications, components and
     * component summaries, each from its own monitor package.
     */
    AgentMonitorFactory getAgentMonitorFactory();

    ApplicationMonitorFactory getApplicationMonitorFactory();

    ComponentMonitorFactory getComponentMonitorFactory();

    ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory();

    SourceConfigPluginFactory getSourceConfigPluginFactory();

    SystemPropertyFactory getSystemPropertyFactory();

    SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory();

    UCReleaseFactory getUCReleaseFactory();

    RecentReportRecordFactory getRecentReportRecordFactory();

    LockableFactory getLockableFactory();

    PropertyContextFactory getPropertyContextFactory();

    NotificationFactory getNotificationFactory();

    ResourceTemplateFactory getResourceTemplateFactory();

    AuditFactory getAuditFactory();

    /**
     * Team, user and auth token types, and the security getters further down, come from
     * com.torrotix.security.persistence rather than the deploy packages.
     */
    TeamFactory getTeamFactory();

    UserFactory getUserFactory();

    AuthTokenFactory getAuthTokenFactory();

    AgentUsageFactory getAgentUsageFactory();

    AgentCommandFactory getAgentCommandFactory();

    AuthTokenRestrictionFactory getAuthTokenRestrictionFactory();

    /**
     * ThreadFactory is the com.torrotix.ds.util.thread type from the imports, not
     * java.util.concurrent.ThreadFactory; an added import of the JDK type would clash.
     */
    ThreadFactory getThreadFactory();

    ApprovalFactory getApprovalFactory();

    ComponentProcessPromotionFactory getComponentProcessPromotionFactory();

    ProcessLockFactory getProcessLockFactory();

    AgentConfigurationTemplateFactory getAgentConfigurationTemplateFactory();

    CodestationPointerFactory getCodestationPointerFactory();

    JavaPackageFactory getJavaPackageFactory();

    ActionFactory getActionFactory();

    AuthenticationRealmFactory getAuthenticationRealmFactory();

    AuthorizationRealmFactory getAuthorizationRealmFactory();

    /**
     * EventFactory is also from com.torrotix.security.persistence, not an application-level event
     * type.
     */
    EventFactory getEventFactory();

    GroupFactory getGroupFactory();

    GroupMapperFactory getGroupMapperFactory();

    SecurityResourceFactory getSecurityResourceFactory();

    ResourceRoleFactory getResourceRoleFactory();

    ResourceTypeFactory getResourceTypeFactory();

    RoleFactory getRoleFactory();

    UserTeamMappingsFactory getUserTeamMappingsFactory();

    /**
     * The method name says ResourceForTeamMappings while the return type is
     * ResourceTeamMappingsFactory, so a search by the type's name will not match this getter.
     */
    ResourceTeamMappingsFactory getResourceForTeamMappingsFactory();

    UserGroupTeamMappingsFactory getUserGroupTeamMappingsFactory();

    BufferedExecutionContextFactory getBufferedExecutionContextFactory();

    TaskResponseTokenFactory getTaskResponseTokenFactory();

    AuthNonceFactory getAuthNonceFactory();

    /**
     * The four webhook getters return types from com.torrotix.ds.subsys.webhooks.domain.
     */
    WebhookMessageFactory getWebhookMessageFactory();

    WebhookTemplateFactory getWebhookTemplateFactory();

    ProcessWebhookFactory getProcessWebhookFactory();

    ApplicationWebhookFactory getApplicationWebhookFactory();

    /**
     * SecretStoreFactory and VaultAppRoleFactory both come from the com.torrotix.ds.secret
     * packages.
     */
    SecretStoreFactory getSecretStoreFactory();

    VaultAppRoleFactory getVaultAppRoleFactory();

    LoggingConfigFactory getLoggingConfigFactory();

    PipelineFactory getPipelineFactory();

    ZInventoryFactory getZInventoryFactory();

    ServerKeystoreFactory getServerKeystoreFactory();

}
