/*
 * Builds the server's Hibernate session factory from a Properties object and wraps it in a
 * HibernateUtil2. configureFromProperties runs a fixed sequence on one new instance: register the
 * annotated entity classes and the id type overrides, queue event listeners and set the
 * interceptor, copy the properties with the connection password decrypted, then build. Listeners
 * are collected in an instance list while configuring and attached to Hibernate's
 * EventListenerRegistry only after the factory exists, at most once per event type. A separate
 * static method passes a fixed list of back-compat fetch profile names to a TxManager.
 */
package com.torrotix.ds;

import com.torrotix.air.agent_topology.domain.HATimer;
import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.agent_topology.domain.Server2Relay;
import com.torrotix.air.agent_topology.domain.Server2Server;
import com.torrotix.air.agent_topology.hibernate.AgentIdUserType;
import com.torrotix.air.agent_topology.hibernate.RelayIdUserType;
import com.torrotix.air.agent_topology.hibernate.ServerIdUserType;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.halock.HALock;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.CommitLock;
import com.torrotix.air.vc.CommitPathEntry;
import com.torrotix.air.vc.LatestVersionEntry;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.persistence.WorkflowPerfTraceHibernateListener;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTraceRecord;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.cleanup.DeletableTrace;
import com.torrotix.ds.cleanup.HistoryCleanupRecord;
import com.torrotix.ds.cleanup.UnloadableTrace;
import com.torrotix.ds.domain.integration.IntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.pattern.automation.StackExecutionRecord;
import com.torrotix.ds.perftrace.UDPerfTracerHibernateListener;
import com.torrotix.ds.persistence.RootAwareEventListener;
import com.torrotix.ds.persistence.UserLocaleAwareMessageInterpolator;
import com.torrotix.ds.persistence.database.DeployServerHibernateInterceptor;
import com.torrotix.ds.persistence.database.Dummy;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.repl.codestation.CodestationGeoTag;
import com.torrotix.ds.repl.codestation.CodestationPointer;
import com.torrotix.ds.repl.codestation.upgrade.VersionUpgrade;
import com.torrotix.ds.secret.SecretStore;
import com.torrotix.ds.secret.vault.VaultAppRole;
import com.torrotix.ds.secret.vault.VaultSecretStore;
import com.torrotix.ds.subsys.audit.AuditEntry;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.MaintenanceBlackout;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentAddServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentCryptoSettings;
import com.torrotix.ds.subsys.deploy.agent.AgentInstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentRemoveServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecord;
import com.torrotix.ds.subsys.deploy.agent.AgentServerPin;
import com.torrotix.ds.subsys.deploy.agent.AgentSetJavaHomeTask;
import com.torrotix.ds.subsys.deploy.agent.AgentTestResult;
import com.torrotix.ds.subsys.deploy.agent.AgentUninstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandThin;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotConfigurationMapping;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionChange;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.environment.DeploymentTrigger;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.pipeline.Pipeline;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineBlock;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineProcess;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineStage;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLock;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.subsys.deploy.java.PreferredJavaPackage;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreImportTask;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.AgentUsageRecord;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.AgentWaterMark;
import com.torrotix.ds.subsys.deploy.logging.LogConfig;
import com.torrotix.ds.subsys.deploy.logging.LoggerConfig;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayTestResult;
import com.torrotix.ds.subsys.deploy.repo.integration.ComponentVersionIntegrationRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VFSRepoRecord;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.RequestVersionMapping;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineBlockExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineEnvironmentReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineSnapshotReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineStageExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineVersionReference;
import com.torrotix.ds.subsys.deploy.server.FrontendServer;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerConnection;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.locking.LockRequest;
import com.torrotix.ds.subsys.locking.Lockable;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.activity.CopiedActivity;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.report.domain.RecentReportRecord;
import com.torrotix.ds.subsys.report.domain.security_report.application.SecReportApplication;
import com.torrotix.ds.subsys.report.domain.security_report.component.SecReportComponent;
import com.torrotix.ds.subsys.report.domain.security_report.environment.SecReportEnvironment;
import com.torrotix.ds.subsys.report.domain.security_report.resource.SecReportResource;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceBinMetadata;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.synchronization.ProcessSync;
import com.torrotix.ds.subsys.task.domain.ApplicationTask;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotion;
import com.torrotix.ds.subsys.task.domain.ComponentTask;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskMemberMapping;
import com.torrotix.ds.subsys.task.domain.TaskResourceRoleMapping;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookMessage;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.ds.zos.ZInventoryEntry;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthenticationRealmProperty;
import com.torrotix.security.AuthenticationRealmPropertyId;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.AuthorizationRealmProperty;
import com.torrotix.security.AuthorizationRealmPropertyId;
import com.torrotix.security.Group;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.GroupMapping;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.SecurityUserProperty;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.authentication.openid.AuthNonce;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.VerbToUrl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.validation.Validation;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;

public class PersistenceConfig {

    /**
     * Only initBackCompFetchProfiles reads these names, and it passes them on in array order. This
     * class never checks that a profile with each name exists. Adding a name here is enough for it
     * to reach the TxManager on the next call.
     */
    private static final String[] BACK_COMPAT_FETCH_PROFILES = {
        "resource-back-compat",
        "resource-role-back-compat",
        "version-back-compat",
        "resource-for-team-back-compat",
        "persistent-record-back-compat",
        "component-process-request-back-compat",
        "application-process-request-back-compat",
        "application-back-compat",
        "environment-back-compat",
        "component-back-compat",
        "deployment-request-back-compat",
        "snapshot-back-compat"
    };

    /**
     * All four steps run on one new instance, so the listener list filled by
     * configureListenersAndInterceptors is the same list that initialize attaches. Two calls give
     * two independent factories with separate listener objects. props is only read, never stored.
     * A null props fails with a NullPointerException when configureProperties calls propertyNames.
     */
    public static HibernateUtil2 configureFromProperties(Properties props) {
        PersistenceConfig config = new PersistenceConfig();

        // A new Configuration for each call, so entity registrations and properties never carry
        // over from an earlier factory.
        Configuration aConfig = new Configuration();
        config.configurePersistentClasses(aConfig);
        config.configureListenersAndInterceptors(aConfig);
        // Properties are merged after classes and listeners but before initialize. initialize then
        // puts the validation factory key, so that key is always overwritten.
        config.configureProperties(aConfig, props);

        // Hibernate reads the queued annotated classes, type overrides, interceptor and properties
        // here. Problems in any of them are reported from this call.
        return config.initialize(aConfig);
    }

    /**
     * Static and independent of configureFromProperties. It can run before or after the factory is
     * built. Calling it twice hands every name over twice; what TxManager does with a repeat is up
     * to TxManager.
     */
    public static void initBackCompFetchProfiles(TxManager txman) {
        // Twelve names, forwarded one at a time in declaration order.
        for (String fetchProfile : BACK_COMPAT_FETCH_PROFILES) {
            txman.addBackCompatFetchProfile(fetchProfile);
        }
    }

    /**
     * Private, so the only way to get an instance is configureFromProperties, which runs the
     * configuration steps in the order initialize depends on.
     */
    private PersistenceConfig() {
    }

    /**
     * Every entity this factory maps must be added here. Hibernate maps only the classes handed to
     * this Configuration, so an entity left out is unknown to sessions from the resulting factory.
     * The three registerTypeOverride calls further down also belong to this step and must come
     * before buildSessionFactory.
     */
    private void configurePersistentClasses(Configuration aConfig) {
        // The calls are grouped only by the block comments. Each call simply queues a class on
        // aConfig.
        aConfig.addAnnotatedClass(Tag.class);
        aConfig.addAnnotatedClass(AgentConfigurationTemplate.class);
        aConfig.addAnnotatedClass(VFSRepoRecord.class);
        aConfig.addAnnotatedClass(CopiedActivity.class);
        aConfig.addAnnotatedClass(ComponentVersionIntegrationRecord.class);
        /* locking infrastructure */
        aConfig.addAnnotatedClass(LockRequest.class);
        aConfig.addAnnotatedClass(Lockable.class); //subsys/locking
        /* persistent classes */
        aConfig.addAnnotatedClass(Application.class);
        aConfig.addAnnotatedClass(Component.class);
        aConfig.addAnnotatedClass(Environment.class);
        aConfig.addAnnotatedClass(EnvironmentGate.class);
        aConfig.addAnnotatedClass(DeploymentTrigger.class);
        aConfig.addAnnotatedClass(Version.class);
        aConfig.addAnnotatedClass(VersionUpgrade.class);
        aConfig.addAnnotatedClass(VersionStatus.class);
        aConfig.addAnnotatedClass(Snapshot.class);
        aConfig.addAnnotatedClass(SnapshotConfigurationMapping.class);
        aConfig.addAnnotatedClass(SnapshotStatus.class);
        aConfig.addAnnotatedClass(SnapshotVersionMapping.class);
        aConfig.addAnnotatedClass(SnapshotVersionChange.class);
        aConfig.addAnnotatedClass(Status.class);
        aConfig.addAnnotatedClass(HistoryCleanupRecord.class);
        aConfig.addAnnotatedClass(Server.class);
        aConfig.addAnnotatedClass(ServerConnection.class);
        aConfig.addAnnotatedClass(FrontendServer.class);
        aConfig.addAnnotatedClass(JavaPackage.class);
        aConfig.addAnnotatedClass(PreferredJavaPackage.class);
        aConfig.addAnnotatedClass(SecretStore.class);
        aConfig.addAnnotatedClass(VaultAppRole.class);
        aConfig.addAnnotatedClass(VaultSecretStore.class);
        aConfig.addAnnotatedClass(ServerKeystoreImportTask.class);
        aConfig.addAnnotatedClass(ApplicationProcessRequest.class);
        aConfig.addAnnotatedClass(VersionSelector.class);
        aConfig.addAnnotatedClass(ComponentProcessRequest.class);
        aConfig.addAnnotatedClass(DeploymentRequest.class);
        aConfig.addAnnotatedClass(ProcessRequest.class);
        aConfig.addAnnotatedClass(ProcessRequestBase.class);
        aConfig.addAnnotatedClass(RequestVersionMapping.class);
        aConfig.addAnnotatedClass(PropertyContext.class);
        aConfig.addAnnotatedClass(PropertyContextGroupMapping.class);
        aConfig.addAnnotatedClass(StackExecutionRecord.class);
        aConfig.addAnnotatedClass(DeletableTrace.class);
        aConfig.addAnnotatedClass(UnloadableTrace.class);
        // Both AgentCommand and AgentCommandThin are registered as separate annotated classes.
        aConfig.addAnnotatedClass(AgentCommand.class);
        aConfig.addAnnotatedClass(AgentCommandThin.class);
        aConfig.addAnnotatedClass(DesiredInventoryEntry.class);
        aConfig.addAnnotatedClass(EnvironmentPropertyInventoryEntry.class);
        aConfig.addAnnotatedClass(ResourceConfigInventoryEntry.class);
        aConfig.addAnnotatedClass(ResourceInventoryEntry.class);
        aConfig.addAnnotatedClass(ZInventoryEntry.class);
        aConfig.addAnnotatedClass(AllowedParentRoleMapping.class);
        // The agent class and its task, pin and pool classes are registered together. Each is its
        // own annotated class.
        aConfig.addAnnotatedClass(Agent.class);
        aConfig.addAnnotatedClass(AgentTestResult.class);
        aConfig.addAnnotatedClass(AgentCryptoSettings.class);
        aConfig.addAnnotatedClass(AgentMetadata.class);
        aConfig.addAnnotatedClass(AgentJavaHomeListMember.class);
        aConfig.addAnnotatedClass(AgentMaintenanceTask.class);
        aConfig.addAnnotatedClass(AgentInstallJavaTask.class);
        aConfig.addAnnotatedClass(AgentUninstallJavaTask.class);
        aConfig.addAnnotatedClass(AgentSetJavaHomeTask.class);
        aConfig.addAnnotatedClass(AgentAddServerPinTask.class);
        aConfig.addAnnotatedClass(AgentRemoveServerPinTask.class);
        aConfig.addAnnotatedClass(AgentServerPin.class);
        aConfig.addAnnotatedClass(AgentPool.class);
        aConfig.addAnnotatedClass(Relay.class);
        aConfig.addAnnotatedClass(RelayTestResult.class);
        aConfig.addAnnotatedClass(Resource.class);
        aConfig.addAnnotatedClass(ResourceRole.class);
        aConfig.addAnnotatedClass(ResourceTemplate.class);
        aConfig.addAnnotatedClass(ResourceBinMetadata.class);
        aConfig.addAnnotatedClass(CloudConnection.class);
        aConfig.addAnnotatedClass(RecentReportRecord.class);
        aConfig.addAnnotatedClass(Calendar.class);
        aConfig.addAnnotatedClass(CalendarEntry.class);
        aConfig.addAnnotatedClass(RecurringEntry.class);
        aConfig.addAnnotatedClass(Blackout.class);
        aConfig.addAnnotatedClass(MaintenanceBlackout.class);
        aConfig.addAnnotatedClass(Task.class);
        aConfig.addAnnotatedClass(ApplicationTask.class);
        aConfig.addAnnotatedClass(ApprovalTask.class);
        aConfig.addAnnotatedClass(ComponentTask.class);
        aConfig.addAnnotatedClass(Approval.class);
        aConfig.addAnnotatedClass(TaskMemberMapping.class);
        aConfig.addAnnotatedClass(TaskResourceRoleMapping.class);
        aConfig.addAnnotatedClass(ComponentProcessPromotion.class);
        aConfig.addAnnotatedClass(ProcessLock.class);
        aConfig.addAnnotatedClass(NotificationScheme.class);
        aConfig.addAnnotatedClass(NotificationEntry.class);
        aConfig.addAnnotatedClass(WebhookMessage.class);
        // The workflow record and trace classes are registered here. The workflow perf listener
        // queued in configureListenersAndInterceptors is separate from these entity registrations.
        aConfig.addAnnotatedClass(WorkflowRecord.class);
        aConfig.addAnnotatedClass(WorkflowTraceRecord.class);
        aConfig.addAnnotatedClass(DispatchedTask.class);
        aConfig.addAnnotatedClass(WorkflowMetadata.class);
        // The vc commit, record and lock classes and the metadata classes that follow are all
        // registered on the same Configuration as the deploy entities. They therefore share one
        // session factory.
        aConfig.addAnnotatedClass(Commit.class);
        aConfig.addAnnotatedClass(CommitPathEntry.class);
        aConfig.addAnnotatedClass(LatestVersionEntry.class);
        aConfig.addAnnotatedClass(PersistentRecord.class);
        aConfig.addAnnotatedClass(CommitLock.class);
        aConfig.addAnnotatedClass(GenericRecordMetadata.class);
        aConfig.addAnnotatedClass(ProcessPluginUsageMetadata.class);
        aConfig.addAnnotatedClass(RecordMetadataGeneratorState.class);
        aConfig.addAnnotatedClass(AutomationPlugin.class);
        aConfig.addAnnotatedClass(Command.class);
        aConfig.addAnnotatedClass(PluginTaskRequest.class);
        aConfig.addAnnotatedClass(SourceConfigPlugin.class);
        aConfig.addAnnotatedClass(SourceConfigExecutionRecord.class);
        aConfig.addAnnotatedClass(DiscoveryExecutionRecord.class);
        aConfig.addAnnotatedClass(AgentRequestRecord.class);
        aConfig.addAnnotatedClass(AuditEntry.class);
        aConfig.addAnnotatedClass(RequestAuditEntry.class);
        aConfig.addAnnotatedClass(AgentUsageRecord.class);
        aConfig.addAnnotatedClass(AgentWaterMark.class);
        aConfig.addAnnotatedClass(ProcessSync.class);
        aConfig.addAnnotatedClass(IntegrationProvider.class);
        aConfig.addAnnotatedClass(PatternIntegrationProvider.class);
        aConfig.addAnnotatedClass(ExternalEnvironment.class);
        aConfig.addAnnotatedClass(CodestationPointer.class);
        aConfig.addAnnotatedClass(CodestationGeoTag.class);
        aConfig.addAnnotatedClass(HALock.class);
        aConfig.addAnnotatedClass(Dummy.class);
        aConfig.addAnnotatedClass(SecReportApplication.class);
        aConfig.addAnnotatedClass(SecReportEnvironment.class);
        aConfig.addAnnotatedClass(SecReportComponent.class);
        aConfig.addAnnotatedClass(SecReportResource.class);
        aConfig.addAnnotatedClass(ProcessWebhook.class);
        aConfig.addAnnotatedClass(ApplicationWebhook.class);
        // The agent topology classes are registered in this list. The id user types below are
        // keyed by the id classes in the devilfish package, not by these classes.
        aConfig.addAnnotatedClass(Server2Agent.class);
        aConfig.addAnnotatedClass(Server2Relay.class);
        aConfig.addAnnotatedClass(Server2Server.class);
        aConfig.addAnnotatedClass(HATimer.class);

        // The override is keyed by class name, so any mapped attribute whose Java type is AgentId
        // is handled by an AgentIdUserType instance rather than Hibernate's default mapping.
        // ServerId and RelayId follow the same pattern below. All three must be in place before
        // buildSessionFactory in initialize, which the call order in configureFromProperties
        // guarantees.
        aConfig.registerTypeOverride(new AgentIdUserType(),
                new String[] {AgentId.class.getName()});
        aConfig.registerTypeOverride(new ServerIdUserType(),
                new String[] {ServerId.class.getName()});
        aConfig.registerTypeOverride(new RelayIdUserType(),
                new String[] {RelayId.class.getName()});

        /* logging */
        aConfig.addAnnotatedClass(LogConfig.class);
        // Logging and pipeline classes are registered after the type overrides. The overrides
        // apply to the whole Configuration at build time, not only to classes added after them.
        aConfig.addAnnotatedClass(LoggerConfig.class);
        /* pipelines */
        aConfig.addAnnotatedClass(Pipeline.class);
        // Definition classes (stage, block, process) come first. The execution and reference
        // classes follow from the runtime pipeline package.
        aConfig.addAnnotatedClass(PipelineStage.class);
        aConfig.addAnnotatedClass(PipelineBlock.class);
        aConfig.addAnnotatedClass(PipelineProcess.class);
        aConfig.addAnnotatedClass(PipelineExecution.class);
        aConfig.addAnnotatedClass(PipelineStageExecution.class);
        aConfig.addAnnotatedClass(PipelineBlockExecution.class);
        aConfig.addAnnotatedClass(PipelineProcessExecution.class);
        aConfig.addAnnotatedClass(PipelineProcessReference.class);
        aConfig.addAnnotatedClass(PipelineEnvironmentReference.class);
        aConfig.addAnnotatedClass(PipelineSnapshotReference.class);
        aConfig.addAnnotatedClass(PipelineVersionReference.class);

        // Property framework classes
        // Prop Def framework
        aConfig.addAnnotatedClass(PropDef.class);
        // Each property-framework class is registered as its own annotated class, grouped under
        // the existing sub-headings.
        aConfig.addAnnotatedClass(PropDefAllowedValue.class);
        // Prop Sheet framework
        aConfig.addAnnotatedClass(PropSheet.class);
        // Prop Sheet def framework
        aConfig.addAnnotatedClass(PropSheetDef.class);
        aConfig.addAnnotatedClass(PropSheetGroup.class);
        aConfig.addAnnotatedClass(PropSheetHandle.class);
        // Prop Value framework
        aConfig.addAnnotatedClass(PropValue.class);
        // Default prop def specializations.  
        aConfig.addAnnotatedClass(HttpPropInfo.class);

        // Authorization persistent classes
        aConfig.addAnnotatedClass(Action.class);
        // Realm property classes and their Id classes are each registered as annotated classes.
        // The Id classes are added explicitly alongside the property classes.
        aConfig.addAnnotatedClass(AuthenticationRealm.class);
        aConfig.addAnnotatedClass(AuthenticationRealmProperty.class);
        aConfig.addAnnotatedClass(AuthenticationRealmPropertyId.class);
        aConfig.addAnnotatedClass(AuthorizationRealm.class);
        aConfig.addAnnotatedClass(AuthorizationRealmProperty.class);
        aConfig.addAnnotatedClass(AuthorizationRealmPropertyId.class);
        aConfig.addAnnotatedClass(AuthToken.class);
        aConfig.addAnnotatedClass(AuthTokenRestriction.class);
        aConfig.addAnnotatedClass(Group.class);
        aConfig.addAnnotatedClass(GroupMapper.class);
        aConfig.addAnnotatedClass(GroupMapping.class);
        aConfig.addAnnotatedClass(GroupRoleForTeam.class);
        aConfig.addAnnotatedClass(SecurityResourceRole.class);
        aConfig.addAnnotatedClass(ResourceForTeam.class);

        // The role, team, user and resource security classes continue the same list. There is no
        // separate security configuration; they go into the same factory as the deploy entities.
        aConfig.addAnnotatedClass(Role.class);
        aConfig.addAnnotatedClass(RoleAction.class);
        aConfig.addAnnotatedClass(TeamSpace.class);
        aConfig.addAnnotatedClass(SecurityUser.class);
        aConfig.addAnnotatedClass(SecurityUserProperty.class);
        aConfig.addAnnotatedClass(SecurityResource.class);
        aConfig.addAnnotatedClass(SecurityResourceType.class);
        aConfig.addAnnotatedClass(UserRoleForTeam.class);
        aConfig.addAnnotatedClass(VerbToUrl.class);
        aConfig.addAnnotatedClass(AuthNonce.class);
        // WebhookTemplate is registered last, after the security classes. The other webhook
        // classes are registered earlier in the list.
        aConfig.addAnnotatedClass(WebhookTemplate.class);
    }

    /**
     * A membership set for each event type, used only while attaching listeners in initialize. add
     * returns true only the first time a given listener is seen for a given type. A listener
     * queued more than once is therefore appended once per type. It is a HashSet, so two distinct
     * listener objects that are equal by equals/hashCode would also count as one.
     */
    class ListenerSet {
        /**
         * Event types that no listener implements never get an entry. Types that do get a set that
         * is created on first use.
         */
        private final Map<EventType<?>, Set<Object>> map = new HashMap<>();

        /**
         * Example: workflowPerfListener appears twice in listeners. The first add for PRE_INSERT
         * creates the set and returns true, so it is appended. The second add for PRE_INSERT
         * returns false, so that append is skipped.
         */
        boolean add(EventType<?> key, Object value) {
            return map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
        }
    }

    /**
     * Filled by the two add methods during configureListenersAndInterceptors and read only in
     * initialize. Insertion order becomes the append order within each event type. Repeats are
     * allowed here; ListenerSet filters them out later.
     */
    private List<Object> listeners = new ArrayList<>();

    /**
    * Add listeners that need to be executed after Hibernate commits a statement.
    * @param aConfig
    */
    private void addPostCommitListener(
            Configuration aConfig, Object listener) {
        // Only queues the listener; aConfig is not touched. Which event types the listener joins
        // is decided in initialize from the interfaces the object implements, not from which add
        // method queued it.
        listeners.add(listener);
    }

    /*
    * add state, that is pre-event only, that we need to keep track of to expose the object state when executing post-commit listeners
    */
    private void addPreListener(Configuration aConfig, Object listener) {
        // Uses the same list as addPostCommitListener. Queuing through one method rather than the
        // other makes no difference to where the listener is registered.
        listeners.add(listener);
    }

    private void configureListenersAndInterceptors(Configuration aConfig) {
       //log post-commit events for perf tracing.
        addPostCommitListener(aConfig, new UDPerfTracerHibernateListener());

        // State for this service must be collected in a pre-event handler
        // to ensure it is accurate, but also written out in a post-commit handler.
        WorkflowPerfTraceHibernateListener workflowPerfListener =
                new WorkflowPerfTraceHibernateListener();
        // The same instance is queued twice, once here and once below. In initialize it joins each
        // event type it implements only once, because ListenerSet drops the repeat. State gathered
        // in pre-events and written out after commit therefore lives on one shared object.
        addPostCommitListener(aConfig, workflowPerfListener);
        addPreListener(aConfig, workflowPerfListener);
        // Queued after both perf listeners. For any event type it shares with them, it is appended
        // after them.
        addPreListener(aConfig, new RootAwareEventListener());


        // Unlike the listeners, the interceptor is set on the Configuration itself. It is
        // therefore part of the session factory from the moment buildSessionFactory returns.
        aConfig.setInterceptor(new DeployServerHibernateInterceptor());

    }

    private void configureProperties(Configuration aConfig,
            Properties properties) {

        // process properties to account for encryption
        Properties realized = new Properties();
        // propertyNames also returns keys from the Properties' defaults chain. getProperty
        // resolves them the same way, so defaults end up in realized as ordinary entries.
        // propertyNames throws ClassCastException if any key is not a String.
        Enumeration<?> enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            String value = properties.getProperty(name);
            // Only this exact key is decrypted. Every other value is copied as given. The
            // decrypted text is what Hibernate receives as the connection password.
            if (name.equals("hibernate.connection.password"))
                value = CryptStringUtil.decrypt(value);
            // Values are written into a new Properties, so the caller's object keeps the password
            // in its original form.
            realized.setProperty(name, value);
        }
        // Merged into the Configuration's own properties. Later writes to aConfig.getProperties,
        // as in initialize, can still replace any key set here.
        aConfig.addProperties(realized);

    }

    /**
     * 
     * @param aConfig
     * @return the initialized HibernateUtil2
     */
    private HibernateUtil2 initialize(Configuration aConfig) {
        // The following code registers a message interpolator 
        // for the beanValidation framework in Hibernate that supports the 
        // user's language preferences.

        // Add "javax.persistence.validation.factory" into aConfig properties 
        // so beanValidation will eventually pick up the correct factory
        javax.validation.Configuration<?> c = Validation
                .byDefaultProvider().configure();
        // The interpolator built by the default validation provider is handed to
        // UserLocaleAwareMessageInterpolator at construction, and the result is set on the
        // validation configuration before the factory is built from it.
        c.messageInterpolator(new UserLocaleAwareMessageInterpolator(c
                .getDefaultMessageInterpolator()));
        // This put runs after configureProperties, so it replaces any value given for this key in
        // props. It must come before buildSessionFactory, because the session factory reads the
        // properties when it is built.
        aConfig.getProperties().put("javax.persistence.validation.factory",
                c.buildValidatorFactory());

        // Classes, type overrides, interceptor and properties take effect here. The queued
        // listeners are not attached yet.
        SessionFactory sessionFactory = aConfig.buildSessionFactory();

        HibernateUtil2 result = new HibernateUtil2();
        // init receives the factory before any listener is appended. All appends finish before
        // this method returns, so callers of configureFromProperties always get a result with the
        // listeners attached.
        result.init(sessionFactory);

        // after construction, append all identified listeners.
        // Anything implementing multiple listener types is added to each type's list once.
        SessionFactoryImplementor sfi = (SessionFactoryImplementor) sessionFactory;
        // The three id type overrides all claim VARCHAR, and Hibernate refuses to pick among them
        // for an unmapped native-query column; such columns resolve through the dialect instead.
        sfi.getMetamodel().getTypeConfiguration().getJdbcToHibernateTypeContributionMap()
                .remove(java.sql.Types.VARCHAR);
        // The cast depends on Hibernate's SessionFactory implementation also implementing
        // SessionFactoryImplementor. The registry comes from that factory's own service registry,
        // so the appends below apply to sessions opened from it.
        EventListenerRegistry elr = sfi.getServiceRegistry().getService(EventListenerRegistry.class);
        // A new set for each initialize call, so duplicate filtering covers only this factory's
        // listeners.
        ListenerSet set = new ListenerSet();
        // Each listener goes through eight independent checks, and one implementing several
        // interfaces matches several branches. Example: a listener implementing both
        // PreInsertEventListener and PostInsertEventListener, queued twice, ends up once in
        // PRE_INSERT and once in POST_INSERT.
        for (Object listener : listeners) {
            try {
                // set.add is evaluated only after the instanceof test passes, so a type is
                // recorded only for listeners that implement its interface. If add returns false,
                // the listener was already appended for this type and appendListeners is skipped.
                if (listener instanceof org.hibernate.event.spi.PostDeleteEventListener && set.add(org.hibernate.event.spi.EventType.POST_DELETE, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.POST_DELETE, (org.hibernate.event.spi.PostDeleteEventListener) listener);
                }
                // Same pattern as POST_DELETE. Each type keeps its own set in ListenerSet, so
                // being appended to POST_DELETE does not block appending to POST_INSERT.
                if (listener instanceof org.hibernate.event.spi.PostInsertEventListener && set.add(org.hibernate.event.spi.EventType.POST_INSERT, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.POST_INSERT, (org.hibernate.event.spi.PostInsertEventListener) listener);
                }
                if (listener instanceof org.hibernate.event.spi.PostUpdateEventListener && set.add(org.hibernate.event.spi.EventType.POST_UPDATE, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.POST_UPDATE, (org.hibernate.event.spi.PostUpdateEventListener) listener);
                }
                // The pre-event branches work exactly like the post-event ones. A listener queued
                // through addPostCommitListener still joins PRE_DELETE if it implements
                // PreDeleteEventListener.
                if (listener instanceof org.hibernate.event.spi.PreDeleteEventListener && set.add(org.hibernate.event.spi.EventType.PRE_DELETE, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.PRE_DELETE, (org.hibernate.event.spi.PreDeleteEventListener) listener);
                }
                if (listener instanceof org.hibernate.event.spi.PreInsertEventListener && set.add(org.hibernate.event.spi.EventType.PRE_INSERT, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.PRE_INSERT, (org.hibernate.event.spi.PreInsertEventListener) listener);
                }
                if (listener instanceof org.hibernate.event.spi.PreUpdateEventListener && set.add(org.hibernate.event.spi.EventType.PRE_UPDATE, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.PRE_UPDATE, (org.hibernate.event.spi.PreUpdateEventListener) listener);
                }
                // PERSIST and FLUSH_ENTITY are neither pre nor post events. Any queued listener
                // implementing these interfaces is appended to them as well, whichever add method
                // queued it.
                if (listener instanceof org.hibernate.event.spi.PersistEventListener && set.add(org.hibernate.event.spi.EventType.PERSIST, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.PERSIST, (org.hibernate.event.spi.PersistEventListener) listener);
                }
                // FLUSH_ENTITY is the last check. A listener implementing none of the eight
                // interfaces passes through the loop without being attached anywhere.
                if (listener instanceof org.hibernate.event.spi.FlushEntityEventListener && set.add(org.hibernate.event.spi.EventType.FLUSH_ENTITY, listener)) {
                    elr.appendListeners(org.hibernate.event.spi.EventType.FLUSH_ENTITY, (org.hibernate.event.spi.FlushEntityEventListener) listener);
                }
            }
            catch (org.hibernate.event.service.spi.EventListenerRegistrationException e) {
                // The first registration failure stops the loop and is rethrown unchecked, with
                // the listener's class name as the message. Listeners earlier in the list stay
                // appended, and later ones are never reached.
                throw new RuntimeException("type: " + listener.getClass().getName(), e);
            }
        }
        // The same HibernateUtil2 that init set up, now with every matching listener appended to
        // the factory's registry.
        return result;
    }
}
