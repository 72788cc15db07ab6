/*
 * Supplies one shared instance of each persistence and domain factory through FactoryProvider. All
 * instances are static finals of the nested DelayInit holder, which the JVM initializes on the
 * first getter call, building every factory at once in declaration order; later calls just read
 * the fields. Dependencies go in as constructor arguments, and most factories receive the same
 * securityResourceFactory and teamFactory. Where two factories need each other, or one needs a
 * field declared below it, a FactoryLookup method reference is passed so the lookup is deferred.
 * Each getter routes its field through ensureInitialized, which turns a null read into an
 * immediate NullPointerException.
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
import com.torrotix.ds.plugin.DigestUtilFactory;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.plugin.PluginDOMUtilFactory;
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
import com.torrotix.ds.subsys.deploy.VCDOMUtilFactory;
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
import com.torrotix.ds.subsys.deploy.logging.LoggingSystemManager;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestSpecHelperFactory;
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
import com.torrotix.ds.util.CryptStringUtilWrapper;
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

import java.util.Random;

/**
 * Holds no instance state: every getter reads a static field of DelayInit, so all
 * FactoryProviderImpl objects hand out the very same factory instances, and creating more
 * providers builds nothing new.
 */
public class FactoryProviderImpl implements FactoryProvider {

    /**
     * Initialization-on-demand holder: the JVM initializes this class on the first read of any of
     * its fields, which here is the first getter call, running every field initializer below from
     * top to bottom. Initialization runs at most once, and other threads reading a field meanwhile
     * wait until it ends. If any constructor throws, that first read fails with
     * ExceptionInInitializerError and every later one with NoClassDefFoundError, so no getter
     * returns a partly built set. A field may only take fields declared above it as direct
     * arguments.
     */
    static class DelayInit {

        /**
         * The leading factories take no arguments from this holder. Their place only matters for
         * later fields that receive them, such as groupFactory for teamFactory, or
         * authTokenFactory for userFactory and externalEnvironmentFactory.
         */
        static final FileFactory  fileFactory                     = new FileFactory();
        static final ResterFactory  resterFactory                 = new ResterFactory();
        static final UDHttpClientFactory udHttpClientFactory      = new UDHttpClientFactory();
        static final PluginXmlParserFactory  pluginXmlParserFactory = new PluginXmlParserFactory();
        /**
         * Declared by its interface type but built as VCDOMUtilFactory; getVCDOMFactory returns it
         * under the interface type, so the concrete class is chosen here alone.
         */
        static final VCDOMFactory  vcDOMFactory                   = new VCDOMUtilFactory();
        /**
         * Same pattern as vcDOMFactory: a PluginDOMUtilFactory exposed only as PluginDOMFactory.
         */
        static final PluginDOMFactory  pluginDOMFactory           = new PluginDOMUtilFactory();
        static final SshFactory  sshFactory                       = new SshFactory();
        static final AuthTokenRestrictionFactory  authTokenRestrictionFactory = new AuthTokenRestrictionFactory();
        static final AuthTokenFactory  authTokenFactory                       = new AuthTokenFactory();
        /**
         * Reading UDTxManagerReference.INSTANCE and CryptStringUtilWrapper.INSTANCE here
         * initializes those classes, if that has not happened yet, as part of this holder's
         * initialization.
         */
        static final AgentCommandFactory  agentCommandFactory                 = new AgentCommandFactory(UDTxManagerReference.INSTANCE, CryptStringUtilWrapper.INSTANCE);
        static final ThreadFactory  threadFactory                 = new ThreadFactory();
        static final EventFactory  eventFactory                   = new EventFactory();
        static final GroupFactory  groupFactory                   = new GroupFactory();
        static final GroupMapperFactory  groupMapperFactory       = new GroupMapperFactory();
        static final DigestUtilFactory  digestUtilFactory         = new DigestUtilFactory();
        static final BufferedExecutionContextFactory  bufferedExecutionContextFactory = new BufferedExecutionContextFactory();
        static final TaskResponseTokenFactory  taskResponseTokenFactory       = new TaskResponseTokenFactory();
        static final AuthNonceFactory  authNonceFactory           = new AuthNonceFactory();
        /**
         * The LoggingSystemManager is created here and handed only to this factory; no other field
         * in this holder refers to it.
         */
        static final LoggingConfigFactory  loggingConfigFactory   = new LoggingConfigFactory(UDTxManagerReference.INSTANCE,
                                                                                 new LoggingSystemManager());
        static final ResourceTypeFactory  resourceTypeFactory     = new ResourceTypeFactory();
        /**
         * RoleFactory and ActionFactory need each other. actionFactory, declared further down, is
         * built from roleFactory, so roleFactory gets the FactoryLookup::getActionFactory method
         * reference, which resolves the action factory only when invoked. Naming actionFactory
         * here by simple name would be an illegal forward reference, and a qualified
         * DelayInit.actionFactory would read null.
         */
        static final RoleFactory  roleFactory                     = new RoleFactory(FactoryLookup::getActionFactory);
        static final UserTeamMappingsFactory  userTeamMappingsFactory = new UserTeamMappingsFactory();
        static final UserGroupTeamMappingsFactory  userGroupTeamMappingsFactory = new UserGroupTeamMappingsFactory();

        static final ServerKeystoreFactory serverKeystoreFactory = new ServerKeystoreFactory();

        /**
         * teamFactory needs roleFactory and groupFactory, so both must stay declared above it;
         * moving this field higher would turn those simple-name references into illegal forward
         * references.
         */
        static final TeamFactory  teamFactory                     = new TeamFactory(roleFactory, groupFactory);
        /**
         * securityResourceFactory is built from teamFactory. From here on, nearly every factory
         * takes this pair as its first two arguments, so neither may move below any of them.
         */
        static final SecurityResourceFactory  securityResourceFactory = new SecurityResourceFactory(teamFactory);
        /**
         * These factories take only the shared securityResourceFactory and teamFactory from this
         * holder. Some of them are picked up later by other fields: statusFactory by
         * versionFactory and snapshotFactory, and pipelineFactory by userFactory,
         * componentFactory, deploymentRequestFactory and environmentFactory.
         */
        static final ServerVersionRecordFactory  serverVersionRecordFactory = new ServerVersionRecordFactory(securityResourceFactory, teamFactory);
        static final TagFactory  tagFactory                       = new TagFactory(securityResourceFactory, teamFactory);
        static final ServerFactory  serverFactory                 = new ServerFactory(securityResourceFactory, teamFactory);
        static final VirtualResourceFactory   virtualResourceFactory              = new VirtualResourceFactory(securityResourceFactory, teamFactory);
        static final CopiedActivityFactory  copiedActivityFactory              = new CopiedActivityFactory(securityResourceFactory, teamFactory);
        static final LockRequestFactory  lockRequestFactory              = new LockRequestFactory(securityResourceFactory, teamFactory);
        static final ApprovalTaskFactory approvalTaskFactory = new ApprovalTaskFactory(securityResourceFactory, teamFactory);
        static final AgentMonitorFactory agentMonitorFactory = new AgentMonitorFactory(securityResourceFactory, teamFactory);
        static final ApplicationMonitorFactory applicationMonitorFactory = new ApplicationMonitorFactory(securityResourceFactory, teamFactory);
        static final ComponentMonitorFactory componentMonitorFactory = new ComponentMonitorFactory(securityResourceFactory, teamFactory);
        static final ComponentSummaryMonitorFactory componentSummaryMonitorFactory = new ComponentSummaryMonitorFactory(securityResourceFactory, teamFactory);
        static final TaskFactory  taskFactory = new TaskFactory(securityResourceFactory, teamFactory);
        static final DiagnosticFactory  diagnosticFactory = new DiagnosticFactory(securityResourceFactory, teamFactory);
        static final StackExecutionRecordFactory  stackExecutionRecordFactory = new StackExecutionRecordFactory(securityResourceFactory, teamFactory);
        static final DeployInventoryFactory  deployInventoryFactory = new DeployInventoryFactory(securityResourceFactory, teamFactory);
        static final ZInventoryFactory  zInventoryFactory = new ZInventoryFactory(securityResourceFactory, teamFactory);
        /**
         * This same componentProcessRequestFactory instance is later passed to
         * applicationProcessRequestFactory, deploymentRequestFactory and environmentFactory.
         */
        static final ComponentProcessRequestFactory  componentProcessRequestFactory = new ComponentProcessRequestFactory(securityResourceFactory, teamFactory);
        static final PatternIntegrationProviderFactory  patternIntegrationProviderFactory = new PatternIntegrationProviderFactory(securityResourceFactory, teamFactory);
        static final StatusFactory  statusFactory = new StatusFactory(securityResourceFactory, teamFactory);
        static final WebhookTemplateFactory  webhookTemplateFactory = new WebhookTemplateFactory(securityResourceFactory, teamFactory);
        static final WebhookMessageFactory  webhookMessageFactory = new WebhookMessageFactory(securityResourceFactory, teamFactory);
        static final ProcessWebhookFactory  processWebhookFactory = new ProcessWebhookFactory(securityResourceFactory, teamFactory);
        static final ApplicationWebhookFactory  applicationWebhookFactory = new ApplicationWebhookFactory(securityResourceFactory, teamFactory);
        static final PipelineFactory pipelineFactory = new PipelineFactory(securityResourceFactory, teamFactory);
        static final HistoryCleanupRecordFactory  historyCleanupRecordFactory = new HistoryCleanupRecordFactory(securityResourceFactory, teamFactory);
        static final RecentReportRecordFactory  recentReportRecordFactory = new RecentReportRecordFactory(securityResourceFactory, teamFactory);
        static final LockableFactory  lockableFactory              = new LockableFactory(securityResourceFactory, teamFactory);
        static final PropertyContextFactory  propertyContextFactory = new PropertyContextFactory(securityResourceFactory, teamFactory);
        /**
         * auditFactory is later passed to deploymentTriggerFactory.
         */
        static final AuditFactory  auditFactory = new AuditFactory(securityResourceFactory, teamFactory);
        static final AgentUsageFactory agentUsageFactory = new AgentUsageFactory(securityResourceFactory, teamFactory);
        static final ApprovalFactory  approvalFactory = new ApprovalFactory(securityResourceFactory, teamFactory);
        /**
         * processLockFactory is later passed to both componentProcessPromotionFactory and
         * componentProcessFactory, so they work with one lock factory instance.
         */
        static final ProcessLockFactory processLockFactory = new ProcessLockFactory(securityResourceFactory, teamFactory);
        static final CodestationPointerFactory  codestationPointerFactory = new CodestationPointerFactory(securityResourceFactory, teamFactory);
        static final JavaPackageFactory  javaPackageFactory = new JavaPackageFactory(securityResourceFactory, teamFactory);
        static final AutomationPluginFactory  automationPluginFactory = new AutomationPluginFactory(securityResourceFactory, teamFactory);
        static final SourceConfigPluginFactory  sourceConfigPluginFactory = new SourceConfigPluginFactory(securityResourceFactory, teamFactory);
        /**
         * processRequestFactory is later passed to deploymentRequestFactory and workflowFactory.
         */
        static final ProcessRequestFactory  processRequestFactory = new ProcessRequestFactory(securityResourceFactory, teamFactory);
        static final DiscoveryExecutionRecordFactory  discoveryExecutionRecordFactory = new DiscoveryExecutionRecordFactory(securityResourceFactory, teamFactory);
        /**
         * Besides the shared pair, this takes authTokenFactory, one of the no-argument factories
         * built near the top.
         */
        static final ExternalEnvironmentFactory  externalEnvironmentFactory = new ExternalEnvironmentFactory(securityResourceFactory, teamFactory, authTokenFactory);
        static final AgentRequestRecordFactory  agentRequestRecordFactory = new AgentRequestRecordFactory(securityResourceFactory, teamFactory);
        static final RelayFactory  relayFactory = new RelayFactory(securityResourceFactory, teamFactory);
        static final VaultAppRoleFactory  vaultAppRoleFactory = new VaultAppRoleFactory(securityResourceFactory, teamFactory);
        /**
         * Takes resourceTypeFactory, and is in turn the only argument of resourceRoleFactory
         * below, which fixes the relative order of these fields.
         */
        static final ResourceTeamMappingsFactory  resourceTeamMappingsFactory = new ResourceTeamMappingsFactory(resourceTypeFactory);
        /**
         * Closes the role/action cycle: actionFactory takes the already built roleFactory
         * directly, while roleFactory reaches this one only through its deferred lookup.
         */
        static final ActionFactory  actionFactory = new ActionFactory(roleFactory);
        static final ResourceRoleFactory  resourceRoleFactory = new ResourceRoleFactory(resourceTeamMappingsFactory);
        /**
         * versionFactory needs statusFactory, so it must stay after it; componentFactory and
         * snapshotFactory receive this instance later.
         */
        static final VersionFactory  versionFactory = new VersionFactory(securityResourceFactory, teamFactory, statusFactory);
        /**
         * userFactory draws on pipelineFactory, authTokenFactory, groupFactory and the shared
         * pair, plus UserLookupWrapper.INSTANCE. authenticationRealmFactory and
         * deploymentTriggerFactory are built from it below.
         */
        static final UserFactory  userFactory = new UserFactory(pipelineFactory,
                                                                  authTokenFactory,
                                                                  groupFactory,
                                                                  securityResourceFactory,
                                                                  UserLookupWrapper.INSTANCE,
                                                                  teamFactory);
        static final ComponentProcessPromotionFactory  componentProcessPromotionFactory = new ComponentProcessPromotionFactory(securityResourceFactory, teamFactory, processLockFactory);
        /**
         * secretStoreFactory and getVaultAppRoleFactory refer to one and the same
         * vaultAppRoleFactory instance.
         */
        static final SecretStoreFactory  secretStoreFactory = new SecretStoreFactory(securityResourceFactory, teamFactory, vaultAppRoleFactory);
        static final ComponentProcessFactory  componentProcessFactory = new ComponentProcessFactory(securityResourceFactory, teamFactory, processLockFactory);
        /**
         * Combines componentProcessRequestFactory, stackExecutionRecordFactory and roleFactory,
         * all declared above. The result feeds deploymentRequestFactory and environmentFactory.
         */
        static final ApplicationProcessRequestFactory  applicationProcessRequestFactory = new ApplicationProcessRequestFactory(securityResourceFactory, teamFactory, componentProcessRequestFactory,
                                                                                               stackExecutionRecordFactory, roleFactory);
        /**
         * resourceFactory sits at the centre of several cycles. agentFactory, agentPoolFactory and
         * componentFactory are each built from resourceFactory further down, so it receives
         * FactoryLookup method references for them rather than instances. Those lookups are
         * resolved only when ResourceFactory invokes them; if that reached a getter here before
         * DelayInit finished, the field would still be null and ensureInitialized would throw.
         * discoveryExecutionRecordFactory, already built, is passed directly.
         */
        static final ResourceFactory  resourceFactory = new ResourceFactory(securityResourceFactory,
                                                                              teamFactory,
                                                                              FactoryLookup::getAgentFactory,
                                                                              FactoryLookup::getAgentPoolFactory,
                                                                              FactoryLookup::getComponentFactory,
                                                                              discoveryExecutionRecordFactory);
        /**
         * Has no getter of its own; the only reference to it handed out is the one held by
         * deployRuntimeFactory.
         */
        static final ComponentProcessRequestSpecHelperFactory  specHelperFactory = new ComponentProcessRequestSpecHelperFactory();
        /**
         * calendarFactory is built from deployRuntimeFactory further down, so calendar access is
         * deferred through FactoryLookup::getCalendarFactory. ComponentProcessRequest::new is a
         * constructor reference: each invocation creates a fresh ComponentProcessRequest instead
         * of reusing one. taskFactory and specHelperFactory are passed as built instances.
         */
        static final DeployRuntimeFactory  deployRuntimeFactory = new DeployRuntimeFactory(securityResourceFactory, teamFactory,
                                                                                            FactoryLookup::getCalendarFactory,
                                                                                            ComponentProcessRequest::new,
                                                                                            taskFactory,
                                                                                            specHelperFactory);
        /**
         * applicationProcessFactory is built from this factory further down, so it is reached here
         * only through a deferred FactoryLookup reference; patternIntegrationProviderFactory is
         * passed directly.
         */
        static final PatternApplicationProcessFactory  patternApplicationProcessFactory = new PatternApplicationProcessFactory(securityResourceFactory,
                            teamFactory, FactoryLookup::getApplicationProcessFactory, patternIntegrationProviderFactory);
        /**
         * These depend on nothing in this holder except the shared pair. approvalProcessFactory is
         * later passed on to environmentFactory, and configTemplateFactory to componentFactory.
         */
        static final ApprovalProcessFactory  approvalProcessFactory = new ApprovalProcessFactory(securityResourceFactory, teamFactory);
        static final ProcessFactory  processFactory = new ProcessFactory(securityResourceFactory, teamFactory);
        static final ExternalApprovalProcessFactory  externalApprovalProcessFactory = new ExternalApprovalProcessFactory(securityResourceFactory, teamFactory);
        static final ConfigTemplateFactory  configTemplateFactory = new ConfigTemplateFactory(securityResourceFactory, teamFactory);
        static final PostProcessingScriptFactory  postProcessingScriptFactory = new PostProcessingScriptFactory(securityResourceFactory, teamFactory);
        static final SystemPropertyFactory  systemPropertyFactory = new SystemPropertyFactory(securityResourceFactory, teamFactory);
        static final ReportFactory  reportFactory = new ReportFactory(securityResourceFactory, teamFactory);
        /**
         * Starts the chain from userFactory to authenticationRealmFactory to
         * authorizationRealmFactory, where each link takes the previous one as its single
         * argument.
         */
        static final AuthenticationRealmFactory  authenticationRealmFactory = new AuthenticationRealmFactory(userFactory);
        /**
         * agentFactory takes the built resourceFactory and resourceTypeFactory directly.
         * agentPoolFactory is constructed from agentFactory below, so the pool factory comes in
         * through a deferred FactoryLookup reference, just as it does for resourceFactory.
         */
        static final AgentFactory  agentFactory = new AgentFactory(securityResourceFactory,
                                                                    teamFactory,
                                                                    FactoryLookup::getAgentPoolFactory,
                                                                    resourceFactory,
                                                                    resourceTypeFactory);
        static final TransientResourceFactory  transientResourceFactory = new TransientResourceFactory(resourceFactory);
        /**
         * resourceTemplateFactory and environmentTemplateFactory need each other: the environment
         * template factory is built from this one below, so it is reached here through a deferred
         * lookup, while resourceFactory is passed directly.
         */
        static final ResourceTemplateFactory  resourceTemplateFactory = new ResourceTemplateFactory(securityResourceFactory, teamFactory, FactoryLookup::getEnvironmentTemplateFactory, resourceFactory);
        /**
         * Pulls together five already built factories besides the shared pair: pipeline, deploy
         * runtime and three request factories. It must stay below all of them.
         */
        static final DeploymentRequestFactory  deploymentRequestFactory = new DeploymentRequestFactory(securityResourceFactory, teamFactory, pipelineFactory, deployRuntimeFactory, applicationProcessRequestFactory, componentProcessRequestFactory, processRequestFactory);
        /**
         * workflowFactory is later passed to calendarFactory.
         */
        static final WorkflowFactory  workflowFactory = new WorkflowFactory(securityResourceFactory,
                                                                              teamFactory,
                                                                              deployRuntimeFactory, processRequestFactory);
        static final AuthorizationRealmFactory  authorizationRealmFactory = new AuthorizationRealmFactory(authenticationRealmFactory);
        /**
         * This is the last corner of the resource, agent and pool triangle, so it can take
         * resourceFactory and agentFactory directly. The Random is created once during
         * initialization with a default seed and is handed only to this factory, so every use of
         * the pool factory draws from that one generator.
         */
        static final AgentPoolFactory  agentPoolFactory = new AgentPoolFactory(securityResourceFactory, teamFactory, new Random(), resourceFactory, agentFactory);
        /**
         * Takes agentFactory directly; sshAgentInstallPropertiesFactory is in turn built from this
         * instance.
         */
        static final AgentConfigurationTemplateFactory  agentConfigurationTemplateFactory = new AgentConfigurationTemplateFactory(securityResourceFactory, teamFactory, agentFactory);
        static final SourceConfigExecutionRecordFactory  sourceConfigExecutionRecordFactory = new SourceConfigExecutionRecordFactory(securityResourceFactory, teamFactory, agentFactory);
        /**
         * environmentFactory is the last field of the holder, so applicationFactory reaches it
         * only through a deferred FactoryLookup reference. resourceTemplateFactory and
         * resourceTypeFactory are passed already built. applicationFactory then feeds
         * notificationFactory, componentFactory, applicationProcessFactory and calendarFactory
         * below.
         */
        static final ApplicationFactory applicationFactory = new ApplicationFactory(securityResourceFactory,
                                                                                     teamFactory,
                                                                                     FactoryLookup::getEnvironmentFactory,
                                                                                     resourceTemplateFactory,
                                                                                     resourceTypeFactory);
        /**
         * Closes the cycle opened by resourceTemplateFactory by taking it directly;
         * environmentFactory is again deferred. deployConfigFactory and applicationTemplateFactory
         * are built from this instance.
         */
        static final EnvironmentTemplateFactory  environmentTemplateFactory = new EnvironmentTemplateFactory(securityResourceFactory, teamFactory, FactoryLookup::getEnvironmentFactory, resourceTemplateFactory);

        static final SshAgentInstallPropertiesFactory sshAgentInstallPropertiesFactory = new SshAgentInstallPropertiesFactory(securityResourceFactory, teamFactory, agentConfigurationTemplateFactory);

        /**
         * componentFactory takes nine built factories, including resourceFactory, which reached
         * componentFactory only through a lookup. componentTemplateFactory, snapshotFactory and
         * calendarFactory take this instance.
         */
        static final ComponentFactory  componentFactory = new ComponentFactory(securityResourceFactory, teamFactory, resourceFactory, componentProcessFactory, applicationFactory,
                                                                                 configTemplateFactory, versionFactory, pipelineFactory, resourceTypeFactory);
        static final DeployConfigFactory  deployConfigFactory = new DeployConfigFactory(securityResourceFactory, teamFactory, environmentTemplateFactory);
        static final ApplicationTemplateFactory  applicationTemplateFactory = new ApplicationTemplateFactory(securityResourceFactory, teamFactory, environmentTemplateFactory);
        static final NotificationFactory  notificationFactory = new NotificationFactory(securityResourceFactory, teamFactory, applicationFactory);
        static final ComponentTemplateFactory  componentTemplateFactory = new ComponentTemplateFactory(securityResourceFactory, teamFactory, componentFactory);
        /**
         * snapshotFactory receives the same versionFactory, roleFactory, resourceFactory,
         * componentFactory and statusFactory instances that other fields in this holder hold.
         */
        static final SnapshotFactory snapshotFactory = new SnapshotFactory(securityResourceFactory, teamFactory, versionFactory, roleFactory, resourceFactory, componentFactory, statusFactory);
        /**
         * Closes the pattern cycle: it takes patternApplicationProcessFactory directly, which
         * reached it only through FactoryLookup::getApplicationProcessFactory.
         * deploymentTriggerFactory and ucReleaseFactory come after it for that reason.
         */
        static final ApplicationProcessFactory  applicationProcessFactory = new ApplicationProcessFactory(securityResourceFactory, teamFactory, applicationTemplateFactory, applicationFactory,
                                                                                                            patternApplicationProcessFactory);
        /**
         * calendarFactory takes deployRuntimeFactory directly, which closes the deferred calendar
         * lookup, and also takes workflowFactory, applicationFactory and componentFactory;
         * environmentFactory is still deferred.
         */
        static final CalendarFactory  calendarFactory = new CalendarFactory(securityResourceFactory, teamFactory, deployRuntimeFactory, workflowFactory, applicationFactory,
                                                                              FactoryLookup::getEnvironmentFactory, componentFactory);
        /**
         * Needs actionFactory, applicationProcessFactory, auditFactory and userFactory.
         * environmentFactory takes this instance directly next, so this field must stay above it.
         */
        static final DeploymentTriggerFactory  deploymentTriggerFactory = new DeploymentTriggerFactory(securityResourceFactory, teamFactory, actionFactory, applicationProcessFactory, auditFactory, userFactory);
        static final UCReleaseFactory  ucReleaseFactory = new UCReleaseFactory(securityResourceFactory, teamFactory, applicationProcessFactory);
        /**
         * environmentFactory is assigned last. It takes twelve built factories, including
         * calendarFactory and deploymentTriggerFactory, and every factory that needs it got a
         * deferred FactoryLookup reference instead. Any new factory that takes environmentFactory
         * as an argument must be declared after this field.
         */
        static final EnvironmentFactory environmentFactory = new EnvironmentFactory(securityResourceFactory, teamFactory, resourceFactory, approvalProcessFactory, applicationWebhookFactory,
                            deployRuntimeFactory, deployInventoryFactory, applicationProcessRequestFactory, componentProcessRequestFactory, deploymentTriggerFactory, pipelineFactory, calendarFactory);
    }

    /**
     * Identity function with a null check, used by every getter. A DelayInit field can only be
     * null while DelayInit's initializer is still running on the current thread, because the JVM
     * lets that thread see the class half-built instead of waiting on itself. For example, if
     * ResourceFactory's constructor called getAgentFactory, agentFactory would not yet be
     * assigned, and getClass() on null throws at once instead of passing null on. Other threads
     * never see null, because they wait for initialization to finish.
     */
    private static <T> T ensureInitialized(T val) {
        // fails with a NullPointerException if the factory has not been created yet
        val.getClass();
        // Returns the very reference it was given, so repeated calls of one getter always yield
        // the same factory object.
        return val;
    }

    /**
     * The first call of any getter, this one included, builds every factory in DelayInit, not only
     * deployConfigFactory. Constructor errors surface here even when they have nothing to do with
     * the factory asked for.
     */
    @Override
    public DeployConfigFactory getDeployConfigFactory() {
        return ensureInitialized(DelayInit.deployConfigFactory);
    }

    @Override
    public ApplicationProcessFactory getApplicationProcessFactory() {
        return ensureInitialized(DelayInit.applicationProcessFactory);
    }

    @Override
    public VersionFactory getVersionFactory() {
        return ensureInitialized(DelayInit.versionFactory);
    }

    @Override
    public DeployRuntimeFactory getDeployRuntimeFactory() {
        return ensureInitialized(DelayInit.deployRuntimeFactory);
    }

    @Override
    public TagFactory getTagFactory() {
        return ensureInitialized(DelayInit.tagFactory);
    }

    @Override
    public ResourceFactory getResourceFactory() {
        return ensureInitialized(DelayInit.resourceFactory);
    }

    @Override
    public ResourceTemplateFactory getResourceTemplateFactory() {
        return ensureInitialized(DelayInit.resourceTemplateFactory);
    }

    /**
     * agentFactory is assigned after resourceFactory, which received
     * FactoryLookup::getAgentFactory instead of this instance.
     */
    @Override
    public AgentFactory getAgentFactory() {
        return ensureInitialized(DelayInit.agentFactory);
    }

    @Override
    public ServerFactory getServerFactory() {
        return ensureInitialized(DelayInit.serverFactory);
    }

    /**
     * Both resourceFactory and agentFactory were given FactoryLookup::getAgentPoolFactory, because
     * this factory is constructed from them.
     */
    @Override
    public AgentPoolFactory getAgentPoolFactory() {
        return ensureInitialized(DelayInit.agentPoolFactory);
    }

    @Override
    public RelayFactory getRelayFactory() {
        return ensureInitialized(DelayInit.relayFactory);
    }

    @Override
    public CalendarFactory getCalendarFactory() {
        // calendarFactory is assigned late in DelayInit; deployRuntimeFactory holds only a
        // deferred FactoryLookup reference to it.
        return ensureInitialized(DelayInit.calendarFactory);
    }

    @Override
    public EnvironmentFactory getEnvironmentFactory() {
        // environmentFactory is the last DelayInit field, so a getter call made during
        // initialization is sure to find it unset. applicationFactory, environmentTemplateFactory
        // and calendarFactory all hold deferred lookups to it.
        return ensureInitialized(DelayInit.environmentFactory);
    }

    @Override
    public DeploymentTriggerFactory getDeploymentTriggerFactory() {
        return ensureInitialized(DelayInit.deploymentTriggerFactory);
    }

    @Override
    public EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return ensureInitialized(DelayInit.environmentTemplateFactory);
    }

    @Override
    public VirtualResourceFactory getVirtualResourceFactory() {
        return ensureInitialized(DelayInit.virtualResourceFactory);
    }

    @Override
    public CopiedActivityFactory getCopiedActivityFactory() {
        return ensureInitialized(DelayInit.copiedActivityFactory);
    }

    @Override
    public AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return ensureInitialized(DelayInit.agentRequestRecordFactory);
    }

    @Override
    public ApplicationFactory getApplicationFactory() {
        return ensureInitialized(DelayInit.applicationFactory);
    }

    @Override
    public ProcessFactory getProcessFactory() {
        return ensureInitialized(DelayInit.processFactory);
    }

    @Override
    public ExternalApprovalProcessFactory getExternalApprovalProcessFactory() {
        return ensureInitialized(DelayInit.externalApprovalProcessFactory);
    }

    @Override
    public DeployInventoryFactory getDeployInventoryFactory() {
        return ensureInitialized(DelayInit.deployInventoryFactory);
    }

    @Override
    public DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return ensureInitialized(DelayInit.discoveryExecutionRecordFactory);
    }

    @Override
    public ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return ensureInitialized(DelayInit.externalEnvironmentFactory);
    }

    @Override
    public PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return ensureInitialized(DelayInit.patternIntegrationProviderFactory);
    }

    @Override
    public ComponentProcessFactory getComponentProcessFactory() {
        return ensureInitialized(DelayInit.componentProcessFactory);
    }

    /**
     * componentFactory is one of the three factories that resourceFactory reaches through a
     * deferred lookup.
     */
    @Override
    public ComponentFactory getComponentFactory() {
        return ensureInitialized(DelayInit.componentFactory);
    }

    @Override
    public StatusFactory getStatusFactory() {
        return ensureInitialized(DelayInit.statusFactory);
    }

    @Override
    public ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return ensureInitialized(DelayInit.applicationProcessRequestFactory);
    }

    @Override
    public ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        // The same instance is held by applicationProcessRequestFactory, deploymentRequestFactory
        // and environmentFactory.
        return ensureInitialized(DelayInit.componentProcessRequestFactory);
    }

    @Override
    public ProcessRequestFactory getProcessRequestFactory() {
        return ensureInitialized(DelayInit.processRequestFactory);
    }

    @Override
    public DeploymentRequestFactory getDeploymentRequestFactory() {
        return ensureInitialized(DelayInit.deploymentRequestFactory);
    }

    @Override
    public SnapshotFactory getSnapshotFactory() {
        return ensureInitialized(DelayInit.snapshotFactory);
    }

    @Override
    public HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        return ensureInitialized(DelayInit.historyCleanupRecordFactory);
    }

    @Override
    public ComponentTemplateFactory getComponentTemplateFactory() {
        return ensureInitialized(DelayInit.componentTemplateFactory);
    }

    @Override
    public ApplicationTemplateFactory getApplicationTemplateFactory() {
        return ensureInitialized(DelayInit.applicationTemplateFactory);
    }

    @Override
    public ApprovalProcessFactory getApprovalProcessFactory() {
        return ensureInitialized(DelayInit.approvalProcessFactory);
    }

    @Override
    public ReportFactory getReportFactory() {
        return ensureInitialized(DelayInit.reportFactory);
    }


    @Override
    public ServerVersionRecordFactory getServerVersionRecordFactory() {
        return ensureInitialized(DelayInit.serverVersionRecordFactory);
    }

    @Override
    public PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        // patternApplicationProcessFactory is built before applicationProcessFactory and reaches
        // it through a deferred lookup.
        return ensureInitialized(DelayInit.patternApplicationProcessFactory);
    }

    @Override
    public ConfigTemplateFactory getConfigTemplateFactory() {
        return ensureInitialized(DelayInit.configTemplateFactory);
    }

    @Override
    public PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return ensureInitialized(DelayInit.postProcessingScriptFactory);
    }

    @Override
    public WorkflowFactory getWorkflowFactory() {
        // workflowFactory is also held by calendarFactory, which received this same instance.
        return ensureInitialized(DelayInit.workflowFactory);
    }

    @Override
    public TaskFactory getTaskFactory() {
        return ensureInitialized(DelayInit.taskFactory);
    }

    @Override
    public DiagnosticFactory getDiagnosticFactory() {
        return ensureInitialized(DelayInit.diagnosticFactory);
    }

    @Override
    public StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return ensureInitialized(DelayInit.stackExecutionRecordFactory);
    }

    @Override
    public SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return ensureInitialized(DelayInit.sourceConfigExecutionRecordFactory);
    }

    @Override
    public LockRequestFactory getLockRequestFactory() {
    	return ensureInitialized(DelayInit.lockRequestFactory);
    }

    @Override
    public AutomationPluginFactory getAutomationPluginFactory() {
    	return ensureInitialized(DelayInit.automationPluginFactory);
    }

    @Override
    public ApprovalTaskFactory getApprovalTaskFactory() {
    	return ensureInitialized(DelayInit.approvalTaskFactory);
    }

    @Override
    public FileFactory getFileFactory() {
    	return ensureInitialized(DelayInit.fileFactory);
    }

    @Override
    public ResterFactory getResterFactory() {
    	return ensureInitialized(DelayInit.resterFactory);
    }

    @Override
    public UDHttpClientFactory getUDHttpClientFactory() {
    	return ensureInitialized(DelayInit.udHttpClientFactory);
    }

    @Override
    public DigestFactory getDigestFactory() {
    	// There is no DigestFactory field: digestUtilFactory, built as a DigestUtilFactory, is
    	// returned under the DigestFactory type this method declares.
    	return ensureInitialized(DelayInit.digestUtilFactory);
    }

    @Override
    public PluginXmlParserFactory getPluginXmlParserFactory() {
        return ensureInitialized(DelayInit.pluginXmlParserFactory);
    }

    @Override
    public VCDOMFactory getVCDOMFactory() {
        // Returns the VCDOMUtilFactory built in DelayInit, which callers see only as a
        // VCDOMFactory.
        return ensureInitialized(DelayInit.vcDOMFactory);
    }

    @Override
    public PluginDOMFactory getPluginDOMFactory() {
        return ensureInitialized(DelayInit.pluginDOMFactory);
    }

    @Override
    public SshFactory getSshFactory() {
        return ensureInitialized(DelayInit.sshFactory);
    }

    @Override
    public AgentMonitorFactory getAgentMonitorFactory() {
        return ensureInitialized(DelayInit.agentMonitorFactory);
    }

    @Override
    public ApplicationMonitorFactory getApplicationMonitorFactory() {
        return ensureInitialized(DelayInit.applicationMonitorFactory);
    }

    @Override
    public ComponentMonitorFactory getComponentMonitorFactory() {
        return ensureInitialized(DelayInit.componentMonitorFactory);
    }

    @Override
    public ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory() {
        return ensureInitialized(DelayInit.componentSummaryMonitorFactory);
    }

    @Override
    public TransientResourceFactory getTransientResourceFactory() {
        return ensureInitialized(DelayInit.transientResourceFactory);
    }

    @Override
    public SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return ensureInitialized(DelayInit.sourceConfigPluginFactory);
    }

    @Override
    public SystemPropertyFactory getSystemPropertyFactory() {
        return ensureInitialized(DelayInit.systemPropertyFactory);
    }

    @Override
    public SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return ensureInitialized(DelayInit.sshAgentInstallPropertiesFactory);
    }

    @Override
    public UCReleaseFactory getUCReleaseFactory() {
    	return ensureInitialized(DelayInit.ucReleaseFactory);
    }


    @Override
    public RecentReportRecordFactory getRecentReportRecordFactory() {
        return ensureInitialized(DelayInit.recentReportRecordFactory);
    }

    @Override
    public LockableFactory getLockableFactory() {
    	return ensureInitialized(DelayInit.lockableFactory);
    }

    @Override
    public PropertyContextFactory getPropertyContextFactory() {
    	return ensureInitialized(DelayInit.propertyContextFactory);
    }

	@Override
	public NotificationFactory getNotificationFactory() {
		return ensureInitialized(DelayInit.notificationFactory);
	}

	@Override
	public AuditFactory getAuditFactory() {
		return ensureInitialized(DelayInit.auditFactory);
	}

	@Override
	public TeamFactory getTeamFactory() {
		// teamFactory is the same instance passed, together with securityResourceFactory, to
		// nearly every constructor in DelayInit.
		return ensureInitialized(DelayInit.teamFactory);
	}

	@Override
	public UserFactory getUserFactory() {
		// userFactory is also the argument of authenticationRealmFactory and
		// deploymentTriggerFactory, so those hold this same instance.
		return ensureInitialized(DelayInit.userFactory);
	}

	@Override
	public AuthTokenFactory getAuthTokenFactory() {
		return ensureInitialized(DelayInit.authTokenFactory);
	}

	@Override
	public AgentUsageFactory getAgentUsageFactory() {
		return ensureInitialized(DelayInit.agentUsageFactory);
	}

	@Override
	public AgentCommandFactory getAgentCommandFactory() {
	    return ensureInitialized(DelayInit.agentCommandFactory);
	}

	@Override
    public AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return ensureInitialized(DelayInit.authTokenRestrictionFactory);
    }

	@Override
	public ThreadFactory getThreadFactory() {
	    return ensureInitialized(DelayInit.threadFactory);
	}

	@Override
    public ApprovalFactory getApprovalFactory() {
        return ensureInitialized(DelayInit.approvalFactory);
    }

	@Override
    public ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return ensureInitialized(DelayInit.componentProcessPromotionFactory);
    }

	@Override
    public ProcessLockFactory getProcessLockFactory() {
        return ensureInitialized(DelayInit.processLockFactory);
    }

    @Override
    public AgentConfigurationTemplateFactory getAgentConfigurationTemplateFactory() {
        return ensureInitialized(DelayInit.agentConfigurationTemplateFactory);
    }

    @Override
    public CodestationPointerFactory getCodestationPointerFactory() {
        return ensureInitialized(DelayInit.codestationPointerFactory);
    }

    @Override
    public JavaPackageFactory getJavaPackageFactory() {
        return ensureInitialized(DelayInit.javaPackageFactory);
    }

    @Override
    public ActionFactory getActionFactory() {
        // actionFactory is built from roleFactory, which itself reaches this factory only through
        // FactoryLookup::getActionFactory.
        return ensureInitialized(DelayInit.actionFactory);
    }

    @Override
    public AuthenticationRealmFactory getAuthenticationRealmFactory() {
        return ensureInitialized(DelayInit.authenticationRealmFactory);
    }

    @Override
    public EventFactory getEventFactory() {
        return ensureInitialized(DelayInit.eventFactory);
    }

    @Override
    public GroupFactory getGroupFactory() {
        return ensureInitialized(DelayInit.groupFactory);
    }

    @Override
    public GroupMapperFactory getGroupMapperFactory() {
        return ensureInitialized(DelayInit.groupMapperFactory);
    }

    @Override
    public SecurityResourceFactory getSecurityResourceFactory() {
        // securityResourceFactory, built from teamFactory, is the first argument of nearly every
        // DelayInit constructor.
        return ensureInitialized(DelayInit.securityResourceFactory);
    }

    @Override
    public ResourceRoleFactory getResourceRoleFactory() {
        return ensureInitialized(DelayInit.resourceRoleFactory);
    }

    @Override
    public ResourceTypeFactory getResourceTypeFactory() {
        return ensureInitialized(DelayInit.resourceTypeFactory);
    }

    @Override
    public RoleFactory getRoleFactory() {
        return ensureInitialized(DelayInit.roleFactory);
    }

    @Override
    public AuthorizationRealmFactory getAuthorizationRealmFactory() {
        return ensureInitialized(DelayInit.authorizationRealmFactory);
    }

    @Override
    public UserTeamMappingsFactory getUserTeamMappingsFactory() {
        return ensureInitialized(DelayInit.userTeamMappingsFactory);
    }

    @Override
    public UserGroupTeamMappingsFactory getUserGroupTeamMappingsFactory() {
        return ensureInitialized(DelayInit.userGroupTeamMappingsFactory);
    }

    @Override
    public BufferedExecutionContextFactory getBufferedExecutionContextFactory() {
        return ensureInitialized(DelayInit.bufferedExecutionContextFactory);
    }

    @Override
    public TaskResponseTokenFactory getTaskResponseTokenFactory() {
        return ensureInitialized(DelayInit.taskResponseTokenFactory);
    }

    @Override
    public ResourceTeamMappingsFactory getResourceForTeamMappingsFactory() {
        // The method name differs from the field: it returns resourceTeamMappingsFactory, which
        // was built from resourceTypeFactory.
        return ensureInitialized(DelayInit.resourceTeamMappingsFactory);
    }

    @Override
    public AuthNonceFactory getAuthNonceFactory() {
        return ensureInitialized(DelayInit.authNonceFactory);
    }

    @Override
    public WebhookTemplateFactory getWebhookTemplateFactory() {
        return ensureInitialized(DelayInit.webhookTemplateFactory);
    }

    @Override
    public WebhookMessageFactory getWebhookMessageFactory() {
        return ensureInitialized(DelayInit.webhookMessageFactory);
    }

    @Override
    public ProcessWebhookFactory getProcessWebhookFactory() {
        return ensureInitialized(DelayInit.processWebhookFactory);
    }

    @Override
    public ApplicationWebhookFactory getApplicationWebhookFactory() {
        return ensureInitialized(DelayInit.applicationWebhookFactory);
    }

    @Override
    public SecretStoreFactory getSecretStoreFactory() {
        // secretStoreFactory holds the same vaultAppRoleFactory instance that
        // getVaultAppRoleFactory returns.
        return ensureInitialized(DelayInit.secretStoreFactory);
    }

    @Override
    public VaultAppRoleFactory getVaultAppRoleFactory() {
        return ensureInitialized(DelayInit.vaultAppRoleFactory);
    }

    @Override
    public LoggingConfigFactory getLoggingConfigFactory() {
    	// Returns the factory that alone holds the LoggingSystemManager created in DelayInit.
    	return ensureInitialized(DelayInit.loggingConfigFactory);
    }

    @Override
    public PipelineFactory getPipelineFactory() {
        return ensureInitialized(DelayInit.pipelineFactory);
    }

    @Override
    public ZInventoryFactory getZInventoryFactory() {
        return ensureInitialized(DelayInit.zInventoryFactory);
    }

    @Override
    public ServerKeystoreFactory getServerKeystoreFactory() {
        // serverKeystoreFactory takes no arguments and no other field depends on it, yet it is
        // still built during the single DelayInit initialization, whichever getter runs first.
        return ensureInitialized(DelayInit.serverKeystoreFactory);
    }

}
