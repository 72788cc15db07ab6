/*
 * Starts and stops the deployment server inside the embedded servlet container. start() builds
 * persistence first, then HA locking, security, versioned configuration, codestation storage,
 * properties, licensing, events, workflow and agent networking, in an order where each step relies
 * on what came before. Only then does it hand over to the container, and afterwards it sets up
 * keys and upgraders. shutdown() tears the services down roughly in reverse, logging each failure
 * and going on. A JVM system property switches the process to frontend mode, which skips the
 * scheduler, cleanup schedules, upgraders and agent networking and runs a workflow runtime that
 * refuses all mutations. Most services are published through static lookups or the
 * ServiceRegistry, and a static singleton plus a test entry point give other code access to the
 * instance.
 */
package com.torrotix.ds;

import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerLookup;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurityLookup;
import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityLookup;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.LegacyStageDirLookup;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurityLookup;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDefCreatedListener;
import com.torrotix.air.property.prop_def.PropDefDefaultValueListener;
import com.torrotix.air.property.prop_def.PropDefDeletedListener;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.services.event.AsynchronousEventService;
import com.torrotix.air.services.event.EventService;
import com.torrotix.air.services.event.SynchronousEventService;
import com.torrotix.air.upgrade.BackgroundProcess;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowPerfTracerLookup;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.ActivityGraphStore;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTraceUpgrader;
import com.torrotix.common.http.async.AsyncHttpClient;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.logging.JULBridgeInit;
import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.container.tomcat.Container;
import com.torrotix.ds.cleanup.ArtifactCleanupEventListener;
import com.torrotix.ds.cleanup.ArtifactCleanupScheduledEvent;
import com.torrotix.ds.cleanup.CleanupAuditLogsEventListener;
import com.torrotix.ds.cleanup.CleanupAuditLogsScheduledEvent;
import com.torrotix.ds.cleanup.HistoryCleanupEventListener;
import com.torrotix.ds.cleanup.HistoryCleanupScheduledEvent;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanupEventListener;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanupScheduledEvent;
import com.torrotix.ds.cleanup.TaskCleanupEvent;
import com.torrotix.ds.cleanup.TaskCleanupEventListener;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.network.FrontendServerTracker;
import com.torrotix.ds.pattern.automation.StackExecutionService;
import com.torrotix.ds.pattern.config.PatternApplicationProcessVCHelper;
import com.torrotix.ds.perftrace.UDPerfTracerImpl;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.PropSheetDefReadInterceptor;
import com.torrotix.ds.persistence.PropSheetDefWriteInterceptor;
import com.torrotix.ds.persistence.PropSheetReadInterceptor;
import com.torrotix.ds.persistence.PropSheetWriteInterceptor;
import com.torrotix.ds.persistence.database.ConfigureHikariCP;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.DerbyHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.ProbePropValueNameCaseSensitivityOperation;
import com.torrotix.ds.persistence.database.UDTxManager;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.versioned.AgentUserDefinedPropSheetWriteInterceptor;
import com.torrotix.ds.persistence.versioned.ComponentVersionIntegrityInterceptor;
import com.torrotix.ds.persistence.versioned.DeletedDirtyInterceptor;
import com.torrotix.ds.persistence.versioned.ParentChildDirtyInterceptor;
import com.torrotix.ds.persistence.versioned.SecurityDirtyInterceptor;
import com.torrotix.ds.persistence.versioned.SecurityReadInterceptor;
import com.torrotix.ds.persistence.versioned.TemplateWriteInterceptor;
import com.torrotix.ds.persistence.versioned.UDVCConfiguration;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.PluginUpdate;
import com.torrotix.ds.repl.codestation.ArtifactsResourceSecurityUCD;
import com.torrotix.ds.repl.codestation.AsmResourceSecurityUCD;
import com.torrotix.ds.repl.codestation.BmResourceSecurityUCD;
import com.torrotix.ds.repl.codestation.CodestationPointerFactory;
import com.torrotix.ds.repl.codestation.PtrStoreDB;
import com.torrotix.ds.repl.codestation.s3.BlobStoreFactory;
import com.torrotix.ds.repl.codestation.s3.CodestationServiceFactory;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.scheduler.SchedulerService;
import com.torrotix.ds.security.UDSecurityPolicy;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.event.EventSendingNotifierFactory;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotificationService;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentCommunicationSystem;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentCommunicationSystemFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.WebAgentCommConfig;
import com.torrotix.ds.subsys.deploy.agent.comm.WebAgentCommConfigServerKeyAliasUpgrade;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesVCHelper;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_process.PromotedComponentProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceProvider;
import com.torrotix.ds.subsys.deploy.license.dummy.DummyLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.hcl.HclLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.rcl.RCLLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.AgentUsageCollector;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.WaterMarkCollectionScheduledEvent;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.WaterMarkEventListener;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationService;
import com.torrotix.ds.subsys.deploy.repo.vfs.LocalVersionArtifactService;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.DeployCalendarEventListener;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.UDWorkflowRuntimeStore;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraphRepo;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityPropertyResolverImpl;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityPropertyResolverLookup;
import com.torrotix.ds.subsys.deploy.workflow.trace.ComponentEnvironmentIteratorTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunComponentProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.ds.subsys.notification.ApplicationProcessCompletedNotificationEventListener;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartNotificationEventListener;
import com.torrotix.ds.subsys.notification.ApprovalCompletedNotificationEventListener;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEventListener;
import com.torrotix.ds.subsys.notification.ExternalApprovalNotificationEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessCompletedNotificationEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessRequestStartNotificationEventListener;
import com.torrotix.ds.subsys.notification.ProcessNotStartedNotificationEventListener;
import com.torrotix.ds.subsys.notification.TaskCreatedNotificationEventListener;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessVCHelper;
import com.torrotix.ds.subsys.process.SecuredPersistentProcessVCHelper;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.process.request.ProcessRequestParentIdUpgrader;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.ReportEventListener;
import com.torrotix.ds.subsys.report.domain.ReportVCHelper;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentCountReport;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentDurationAverageReport;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentDurationSumReport;
import com.torrotix.ds.subsys.report.domain.deployment_report.DeploymentReport;
import com.torrotix.ds.subsys.report.domain.security_report.application.SecurityReportApplication;
import com.torrotix.ds.subsys.report.domain.security_report.component.SecurityReportComponent;
import com.torrotix.ds.subsys.report.domain.security_report.environment.SecurityReportEnvironment;
import com.torrotix.ds.subsys.report.domain.security_report.resource.SecurityReportResource;
import com.torrotix.ds.subsys.report.domain.security_report.user.SecurityReportUser;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.script.PostProcessingScriptVCHelper;
import com.torrotix.ds.subsys.synchronization.UDEmailLocking;
import com.torrotix.ds.subsys.system.PatchDetails;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessVCHelper;
import com.torrotix.ds.subsys.upgrade.HAUpgraderLockingSupport;
import com.torrotix.ds.subsys.upgrade.vc.ComponentSourceConfigPropertyUpgrade;
import com.torrotix.ds.subsys.upgrade.vc.VCCompressionUpgrader;
import com.torrotix.ds.subsys.webhooks.domain.WebhookMessageFactory;
import com.torrotix.ds.subsys.webhooks.listeners.ApplicationProcessCompletedWebhookEventListener;
import com.torrotix.ds.subsys.webhooks.listeners.ApplicationProcessRequestStartWebhookListener;
import com.torrotix.ds.subsys.webhooks.listeners.ApprovalCompletedWebhookEventListener;
import com.torrotix.ds.subsys.webhooks.listeners.ExternalApprovalCompletedWebhookEventListener;
import com.torrotix.ds.subsys.webhooks.listeners.GenericProcessCompletedWebhookEventListener;
import com.torrotix.ds.subsys.webhooks.listeners.GenericProcessRequestStartWebhookEventListener;
import com.torrotix.ds.subsys.webhooks.listeners.ScheduledProcessNotStartedWebhookEventListener;
import com.torrotix.ds.subsys.webhooks.listeners.TaskCreatedWebhookEventListener;
import com.torrotix.ds.subsys.webhooks.service.WebhookService;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.ds.web.filter.BackendProxyClient;
import com.torrotix.ds.web.smartcloud.SmartCloudLookup;
import com.torrotix.ds.web.tasks.DfeTokenHelper;
import com.torrotix.ds.web.tasks.UrlTokenHelper;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.IDGeneratorSeqRand;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.LocalAccessManager;
import com.torrotix.security.OpenIDAccessManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.authentication.LoginConfiguration;
import com.torrotix.security.authentication.OIDCLoginConfiguration;
import com.torrotix.security.authentication.openid.NonceCleanupService;
import com.torrotix.security.token.AuthTokenCleanupService;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.StagingDirectoryFactory;
import com.torrotix.vfs.util.VFSHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.cache.Caching;
import javax.crypto.SecretKey;
import javax.security.auth.login.Configuration;

import org.apache.catalina.util.ServerInfo;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.jdom2.JDOMException;

/**
 * Subclass of the container whose start() does all server setup before super.start() and whose
 * shutdown() stops services before super.shutdown(). The fields keep the services this class
 * creates so that shutdown and the public start/stop helpers can reach them. Many stay null on a
 * frontend server or until their start method has run, so callers must null-check them or respect
 * the start order.
 */
public class UDeployServer extends Container implements ServerConstants {
    
    /**
     * Filled lazily by getLog() on first use rather than at class load. Access is unsynchronized,
     * but Logger.getLogger returns the same logger for the same name, so a race only repeats the
     * lookup.
     */
    private static Logger log;
    private static Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(UDeployServer.class);
        }
        return log;
    }

    /**
     * JVM system property, not a key in the server props, read by isFrontEndServer(). The value is
     * trimmed and parsed with Boolean.parseBoolean, so only "true" in any letter case enables
     * frontend mode and a missing value means backend.
     */
    public static final String FRONTEND_SERVER = "server.dfe.enabled";
    
    public static final String AGENT_COMM_ALWAYS_ENCRYPTED = "server.agentCommunicationAlwaysEncrypted";
    
    /**
     * Read with Integer.getInteger, so it is a JVM system property. startWorkflowEngine uses it
     * only as a floor, default 10, under twice the processor count.
     */
    public static final String WORKFLOW_THREAD_POOL_SIZE = "workflow.thread.pool.min.size";

    /**
     * Parsed into a UUID by startVCCompressedDataUpgrader and used as the HA lock for that
     * upgrader, so every server sharing the database contends for this one lock.
     */
    public static final String UPGRADE_VC_COMPRESSED_DATA_LOCK_ID = "7a737eee-5d56-4b50-9a50-4b9186a5be8f";
    
    /**
     * Parsed into a UUID and used as the HA lock for the process request parent id upgrader, so
     * servers sharing the database contend for the same lock.
     */
    public static final String UPGRADE_PROCESS_REQUEST_PARENTS_LOCK_ID = "9290d41b-16a1-438a-ab38-6f778359caf2";

    public static final String HA_LOGGING_ENABLED = "haLogging.enabled";

    /**
     * Fixed HA lock id used by probePropValueNameCaseSensitivity, so every server sharing the
     * database takes the same lock before probing.
     */
    public static final String PROBE_PROP_VALUE_NAME_CASE_SENSITIVITY_LOCK_ID = "52b121a1-d098-4b12-afcd-2e0216fbdf8d";

    /**
     * Static because getJMXMonitor() is static. It is set only by setJMXMonitor() late in start()
     * and reads false until then.
     */
    private static boolean jmxMonitor;

    /**
     * Source of the Hibernate SessionFactory, set by startPersistence() or initializeForTesting().
     * startWorkflowEngine() builds its own TxManager from it, so it must be set before the
     * workflow engine starts.
     */
    private HibernateUtil2 hibernateUtil2;
    /**
     * Created only when database.type is derby. shutdown() checks usingDerby() again before
     * calling it, so it is not touched for other databases.
     */
    private DerbyHelper derbyHelper;
    /**
     * Replaced on each startWorkflowEngine call and cleared by stopWorkflowEngine. shutdown()
     * skips it when null.
     */
    private WorkflowRuntime workflowRuntime;
    /**
     * Calendar entry notification scheduler. Both startSynchronousEventService and
     * startEventService assign it, so whichever runs last owns the reference that shutdown stops.
     * On a frontend neither runs and it stays null.
     */
    private CalendarEntryNotificationService eventScheduler;
    /**
     * Set only by startEmail, and only when an email service is configured. stopEmail and shutdown
     * treat null as nothing to stop.
     */
    private EmailSpoolManager spoolManager;
    /**
     * Created only on a backend by startEventService. startWebhookService and startEmail register
     * listeners on it, so they must run after it.
     */
    private EventService asyncEventService;
    private RepoIntegrationService integrationService;
    private AuthTokenCleanupService deleteExpiredAuthTokensService;
    private NonceCleanupService deleteExpiredNonceService;
    /**
     * Set by configureReplicatedCodestation. stopReplicatedCodestation clears it before stopping,
     * so a second stop call does nothing.
     */
    private CodestationService codestationService;
    private WorkflowTraceUpgrader workflowTracerUpgrader;
    /**
     * Stays null when the upgrader was already complete at startup;
     * stopComponentSourceConfigPropUpdater then has nothing to stop.
     */
    private ComponentSourceConfigPropertyUpgrade compSourceConfigPropUpgrader;
    /**
     * Null unless versioned_config.upgrade.enabled was true at startup.
     */
    private BackgroundProcess vcCompressedDataUpgrader;
    private BackgroundProcess processRequestParentIdUpgrader;
    /**
     * The repository built by the latest startVC call. stopVC waits on it, so stopVC needs startVC
     * to have run.
     */
    private Repository repository;
    /**
     * Created only on a backend by startNetworkSystem and null on a frontend, which shutdown
     * checks.
     */
    private AgentCommunicationSystem agentCommSystem;
    /**
     * Set by startPersistence or initializeForTesting and also published through DBOperatorLookup.
     * The codestation pointer store, the case sensitivity probe, webhooks and agent communication
     * all take this instance.
     */
    private DBOperator dbOperator;
    /**
     * Created only in frontend mode in start(), then shared with the discovery service and the
     * frontend tracker. It stays null on a backend.
     */
    private BackendProxyClient backendProxyClient;
    /**
     * Created only on a frontend by initFrontendServerTracking.
     */
    private FrontendServerTracker frontendServerTracker;
    /**
     * Null unless startWebhookService ran and built its HTTP client, so shutdown guards on it.
     */
    private WebhookService webhookService;

    /**
     * Main entry point.
     */
    public static void main(String[] args) {
        
        // bridge java.util.logging
        JULBridgeInit.initJavaLoggingBridge();
        
        // The singleton is assigned before run() so that code reached during startup can already
        // call getInstance().
        instance = new UDeployServer();
        try {
            // Any Throwable escaping run() prints its stack trace and ends the JVM with exit
            // status 1, so a failed start never leaves a half-started process running.
            instance.run();
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Singleton instance.
     */
    private static UDeployServer instance;

    /**
     * Returns whatever main, setInstance or initializeForTesting last stored. It is null before
     * any of them runs, and the field is unsynchronized.
     */
    public static UDeployServer getInstance() {
        return instance;
    }

    public static void setInstance(UDeployServer uDeployServer) {
            instance = uDeployServer;
    }
    /**
     * Replays a reduced startup for tests. With reinit false it builds a fresh instance. With
     * reinit true it reuses the existing instance, so one must already exist: it stops that
     * instance's workflow engine, clears both interceptor registries so startVC and
     * startProperties don't register a second copy, and skips codestation and property event
     * setup, which only run when reinit is false. The caller supplies the Hibernate utility and DB
     * operator in place of startPersistence.
     */
    public static void initializeForTesting(HibernateUtil2 hibernateUtil2, DBOperator dbOperator, boolean reinit) 
        throws Exception {
        if (!reinit) {
            instance = new UDeployServer();
        }
        
        if (reinit) {
            instance.stopWorkflowEngine();
        }
        
        instance.hibernateUtil2 = hibernateUtil2;
        instance.dbOperator = dbOperator;
        // Published globally as well as on the instance, because other code resolves the operator
        // through DBOperatorLookup rather than through this class.
        DBOperatorLookup.setDBOperator(dbOperator);

        instance.initPropertiesForTesting();

        // Must run before codestation setup, which parses server.unique.id into the blob and
        // artifact manager ids.
        instance.initializeUniqueId();
        SystemConfiguration.initialize(instance.getProps(), false);
        SystemConfiguration.reinitializeGlobalVendor(SystemConfiguration.Vendor.IBM);

        // Registries are global singletons, so on reinit they still hold the interceptors from the
        // previous run and would collect duplicates without this clear.
        if (reinit) {
            InterceptorRegistryLookup.getInterceptorRegistry().clear();
            InterceptorRegistry.getInstance().clear();
        }
        // Follows the same dependencies as start(): the HA lock manager must exist before startVC,
        // which passes UDHALockManagerLookup.get() into the Repository. Unlike start(), this path
        // runs the scheduler without startPersistence.
        instance.startScheduler();
        instance.startSecuritySystem();
        instance.startHALockManager();
        instance.startVC(false);
        if (!reinit) {
            instance.configureReplicatedCodestation(false);
        }
        instance.startVFS();
        instance.startProperties();
        
        // Sets the system user as the current user before seeding, inventory and the workflow
        // engine, as start() does.
        UserLookup.setUser(UserLookup.getSystemUser());
        
        // Seeds versioned data only if the store is empty, so a reinit against an existing
        // database leaves its data in place.
        instance.checkOrCreateSeedVersionedData();
        instance.startInventory();
        instance.startSynchronousEventService();
        if (!reinit) {
            instance.startPropertyEventService();
        }
        // Tests always get a writable workflow runtime and licensing without the background
        // thread.
        instance.startWorkflowEngine(false);
        instance.startLicensing(false);
        getLog().info(SystemConfiguration.getInstance().getProductDisplayName() 
                + " server started.");
    }

    /**
     * A fixed relative path from the working directory; updateHibernateConfig likewise resolves
     * ../conf/server relative to it.
     */
    public static String getDir() {
        return "..";
    }
    
    /**
     * Constructor.
     */
    protected UDeployServer() {
    }
    


    /**
     * @see com.torrotix.container.tomcat.Container#start()
     */
    @Override
    public void start() {
        // The order of the calls below matters. Persistence comes before the HA lock manager and
        // VC repository, which use the transaction manager. The unique id comes before codestation
        // setup. VC comes before the version-stamp check and seeding. The property event service
        // comes before properties, and the asynchronous event service before notifications and
        // webhooks. Any Throwable is wrapped in a RuntimeException that names the product when it
        // can be found.
        try {
            // Clean up old VFS temp storage data
            cleanupDirectory(VFS_TEMP_STORAGE_DIR);
            
            // One tracer instance is installed for the server, agent communication and workflow
            // layers before any of them starts recording.
            startPerfTracer();
            // Builds Hibernate, the transaction manager and the DBOperator. Every later step that
            // reads or writes the database depends on this.
            startPersistence();
            startHALockManager();
            startSecuritySystem();
            // Generates server.unique.id only when it is absent. Because start() calls storeProps
            // later, the id normally stays the same across restarts.
            initializeUniqueId();
            SystemConfiguration.initialize(getProps(), true);
            startVC(true);
            // Throws, and so aborts startup, unless the install, appdata and database version
            // stamps all match. This runs before any data is probed or seeded.
            checkVersionStamps();
            // Runs a database probe under a cluster-wide HA lock, which is why the lock manager
            // had to start first.
            probePropValueNameCaseSensitivity();
            logPatchDetails();
            startTranslation();
            
            // Only a backend has a scheduler. A frontend skips it, so later scheduler users such
            // as startAgentUsageTracking are also kept to the backend branch.
            if (!isFrontEndServer()) {
                startScheduler();
            }
            else {
                // By being a lightweight tracker/frontend server, 
                // startScheduler is expected not be called
                boolean verifyServerIdentity = Boolean.parseBoolean(
                        getProps().getProperty("verify.server.identity", "false").trim());
                // verify.server.identity defaults to false and is trimmed before
                // Boolean.parseBoolean, so only "true" in any case turns verification on. The same
                // client is then given to the discovery service and later to the frontend tracker.
                backendProxyClient = new BackendProxyClient(verifyServerIdentity);
                DiscoveryExecutionService.getInstance().setBackendProxyClient(backendProxyClient);
            }
            
            // Both modes configure codestation storage, but only a backend starts the codestation
            // background upgrader.
            configureReplicatedCodestation(!isFrontEndServer());
            startVFS();
            startPropertyEventService(); // must be before properties
            startProperties();
            
            // Sets the system user as the current user, so the seeding, inventory and licensing
            // steps that follow run as the system user.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            // Seeds the system property sheet and default reports only on an empty versioned
            // store, then initializes the server id either way.
            checkOrCreateSeedVersionedData();
            startInventory();
            // Asks for the license background thread, but startLicensing forces it off on a
            // frontend.
            startLicensing(true);
            SmartCloudLookup.setImplFromClasspath();
            
            // On a backend the event service must start before startNotificationService(true),
            // whose email setup hands asyncEventService to NotificationService, and before
            // startWebhookService, which registers listeners on it. Plugin updates then run on
            // their own daemon thread.
            if (!isFrontEndServer()) {
                startAgentUsageTracking();
                startEventService();
                startNotificationService(true);
                startWorkflowEngine(false);
                updatePlugins();
                startWebhookService();
            }
            else {
                // A frontend configures notification templates without email spooling and gets a
                // read-only workflow runtime whose mutating calls throw.
                startNotificationService(false);
                startWorkflowEngine(true);
            }

            if (!isFrontEndServer()) {
                // Repository integration and the recurring cleanup and watermark schedules are
                // backend only. Each schedule call logs its own RuntimeException and continues, so
                // one failed schedule doesn't stop startup.
                startRepoIntegration();
                scheduleCleanup();
                scheduleAuditLogsCleanup();
                scheduleSourceConfigExecutionRecordCleanup();
                scheduleHistoryCleanup();
                scheduleTaskCleanup();
                scheduleWaterMarkCollectionEvent();
            }
            
            initSSLSettings();
            // Both values are regular expressions. The internal list always covers loopback and
            // link-local addresses. The trusted list is empty unless a valid pattern is
            // configured.
            setConfigProperty("internalProxyList", getInternalProxyValue());
            setConfigProperty("trustedProxyList", getTrustedProxyValue());
            WebConfig.getInstance().setExceptionView("/error.jsp");
            
            // The container itself starts only after all the services above are ready. Encryption
            // keys and the agent log service are set up after it returns.
            super.start();
            
            // Loads the encryption keys and installs the token helpers built from the primary key.
            initializeEncryptionKey();
            initializeAgentLogFileService();
            
            // A backend starts the trace and data upgraders and the agent network. A frontend
            // instead registers itself for tracking, using the server id.
            if (!isFrontEndServer()) {
                startWorkflowTraceUpgrader();
                startBackgroundUpgraders();
                startNetworkSystem();
            }
            else {
                initFrontendServerTracking(getServerId());
            }
            
            // Writes the props back after startup has changed them, for example a newly generated
            // server.unique.id or once.* markers from changeConfigOnce.
            storeProps();
            
            if (!isFrontEndServer()) {
                // Resource sync and stack execution runners start only on a backend, after the
                // agent network is up, and shutdown stops them in the backend branch.
                startResourceRoleRunner();
                startStackExecutionRunner();
            }
            
            // Logged last so the values reflect the fully configured server, including license
            // details on a backend.
            logDiagnosticInfo();
            
            // The monitor starts only when JMX monitoring is enabled and the server is in HA mode.
            // Its run interval is clamped to at least 30.
            setJMXMonitor();
            if (jmxMonitor) {
                MonitorImpl mdb = MonitorLookup.getMonitorImpl();
                if (isHA()) {
                    int jmxHAInterval = getJMXHAUpdateInverval();
                    mdb.setRunInterval(jmxHAInterval);
                    mdb.start();
                }
            }

            getLog().info(String.format("%s server version %s started.", 
                    getSystemConfiguration().getProductDisplayName(),
                    InstalledVersion.getInstance().getVersion()));
        }
        catch (Throwable e) {
            // Any failure anywhere above ends here, with the original cause attached.
            throw new RuntimeException("Failed to start " + getProductDisplayNameSafely(e), e);
        }
    }

    /**
     * Used when displaying a startup failure.
     */
    private String getProductDisplayNameSafely(Throwable cause) {
        // Falls back to "system" when the configuration isn't available yet or throws while being
        // read. The secondary exception is attached to the startup cause as suppressed so it is
        // not lost.
        try {
            SystemConfiguration config = getSystemConfiguration();
            if (config == null) {
                return "system";
            }
            
            return config.getProductDisplayName();
        }
        catch (Exception e) {
            if (cause != null) {
                cause.addSuppressed(e);
            }
            return "system";
        }
    }

    /**
     * Registers this frontend with the tracker using its canonical hostname, IP address, unique id
     * and web port. Any failure is logged and startup continues without tracking.
     */
    private void initFrontendServerTracking(ServerId serverId) {
        try {
            frontendServerTracker = new FrontendServerTracker(getServerFactory(), backendProxyClient);
            String hostname = InetAddress.getLocalHost().getCanonicalHostName();
            String ipAddress = InetAddress.getLocalHost().getHostAddress();
            UUID uniqueId = UUIDUtil.fromString(getProps().getProperty("server.unique.id"));
            // Prefers install.server.web.https.port and falls back to install.server.web.port. If
            // both are missing, parseInt(null) throws NumberFormatException, which the catch below
            // logs.
            int port = Integer.parseInt(getProps().getProperty("install.server.web.https.port", 
                    getProps().getProperty("install.server.web.port")));
            frontendServerTracker.init(uniqueId, serverId, hostname, ipAddress, port);
        }
        catch (Throwable e) {
            getLog().error("Failed to initialize frontend server tracking.", e);
        }
    }
    
    private void startPerfTracer() {
        UDPerfTracerImpl impl = new UDPerfTracerImpl();
        UDPerfTracerLookup.set(impl);
        DevilfishPerfTracerLookup.set(impl);
        WorkflowPerfTracerLookup.set(impl);
    }

    /**
     * Logs mode, URLs, ids and the JDBC URL. License details are logged only on a backend. It then
     * opens a transaction to read JDBC metadata. Any failure in the metadata part is logged only
     * at debug level, so diagnostics never stop startup.
     */
    private void logDiagnosticInfo() {
        Properties props = getProps();
        TxManager txman = UDTxManagerLookup.get();
        
        String jdbcUrl = props.getProperty("hibernate.connection.url");
        String uniqueId = props.getProperty("server.unique.id");
        
        Logger log = getLog();
        log.info("=== Begin Diagnostic Info ===");
        DiagnosticLoggingUtil.logStartup();
        log.info("HA Mode: " + isHA());
        log.info("Frontend server: " + isFrontEndServer());
        log.info("External URL: " + SystemConfiguration.getInstance().getExternalURL());
        log.info("External User URL: " + SystemConfiguration.getInstance().getExternalUserURL());
        log.info("Server Broker ID: " + getServerId());
        log.info("Server Unique ID: " + uniqueId);
        log.info("JDBC URL: " + jdbcUrl);
        if (!isFrontEndServer()) {
            log.info("Server License Mode: " + SystemConfiguration.getInstance().getLicenseMode());
            log.info("License Server URL: " + SystemConfiguration.getInstance().getLicenseServerUrl());
        }
        
        try {
            txman.begin();
            // doWork lends the session's JDBC connection to the lambda, so the metadata describes
            // the pooled connection Hibernate actually uses.
            txman.getSession().doWork(conn -> {
                DatabaseMetaData mtdt = conn.getMetaData();
                log.info("Database User name: " + mtdt.getUserName());
                log.info("DBMS name: " + mtdt.getDatabaseProductName());
                log.info("DBMS version: " + mtdt.getDatabaseProductVersion());
                log.info("Database Driver name: " + mtdt.getDriverName());
                log.info("Database Driver version: " + mtdt.getDriverVersion());
            });
            txman.end();
        }
        catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
        }
        
        // Logs agentcomm.uri as stored in the props, even on a frontend.
        String url = props.getProperty("agentcomm.uri");
        log.info("Web Agent Communication URL: " + url);
        log.info(ServerInfo.getServerInfo());
        log.info("=== End Diagnostic Info ===");
    }

    /**
     * For each patch, logs every entry with the patch's timestamp and flags patches with no
     * contents. It then lists conflicts and notes when no patches exist. An IOException from
     * reading the patch details only logs a short message, with the exception at debug level.
     */
    private void logPatchDetails() {
        // The pattern gives month/day/year with a 12-hour clock and an AM/PM marker.
        // SimpleDateFormat is not thread-safe, so it is created per call.
        SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");
        File patchesDir = ServerLayoutService.getInstance().getPatchesDir().toFile();
        PatchDetails patchDetails = new PatchDetails(patchesDir);
        try {
            Map<String, Long> timeMap = patchDetails.getPatchTimeMap();
            for(Map.Entry<String, List<String>> entry : patchDetails.getPatchChildrenMap().entrySet()) {
                String patchRelativePath = entry.getKey();
                for(String jarContent : entry.getValue()) {
                    // The time comes from timeMap by the patch's relative path, so every entry of
                    // one patch shows the same time.
                    String dt = formatDate.format(timeMap.get(patchRelativePath)).toString();
                    getLog().info("patch " + patchRelativePath + ": " + jarContent + " " + dt);
                }
                if(entry.getValue().isEmpty()) {
                   getLog().info("patch " + patchRelativePath + ": " + "no contents found!");
                }
             }
            for(Map.Entry<String, List<String>> entry : patchDetails.getConflicts().entrySet()) {
                getLog().info("patch conflict " + entry.getKey() + ": " + entry.getValue());
            }
            if(patchDetails.getPatchChildrenMap().entrySet().isEmpty()) {
                 getLog().info("No patches found.");
            }
        } catch (IOException e) {
            getLog().info("patch: IO error occurred!");
            if (getLog().isDebugEnabled()) {
                getLog().debug(e);
            }
        }
    }

    /**
     * Creates the seed versioned data if none exists yet, then initializes the
     * server id and, for newly seeded data, licensing.
     */
    protected void checkOrCreateSeedVersionedData() {
        
        // Set only when the store was empty and seeded, and the only trigger for licensing
        // initialization below.
        boolean makeEvalLicense = false;
        
        TxManager txman = UDTxManagerLookup.get();

        // check if pre-config should be initialized
        txman.begin();
        try {
            // get current version
            long currentCommit = VCUtil.getInstance().getCurrentCommit();
            
            // A current commit of 0 means no versioned data exists yet. Seeding and the commit
            // happen in the same transaction, so a failure while seeding commits nothing.
            if (currentCommit == 0) {
                createSeedVersionedData();
                makeEvalLicense = true;
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        // Server id initialization runs in its own transaction on every start, after seeding has
        // committed.
        txman.begin();
        try {
            getSystemConfiguration().initializeServerId();
            txman.commit();
        }
        finally {
            txman.end();
        }
        
        // Evaluation licensing is initialized only right after seeding, in a third transaction, so
        // an existing installation keeps its licensing state.
        if (makeEvalLicense) {
            txman.begin();
            try {
                getSystemConfiguration().initializeLicensing();
                txman.commit();
            }
            finally {
                txman.end();
            }
        }
    }

    /**
     * Creates the system property sheet and a fixed set of reports, each with a random UUID. Each
     * report's path is under reports/system for display names or reports/default for type-like
     * names. Every report is marked dirty and passed to saveOrUpdate on the current VC session,
     * and the caller's transaction commits them all together.
     */
    private void createSeedVersionedData() {
        // no current version, so create
        Session session = VCUtil.getInstance().getSession();

        // create system config
        PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(
                "system/properties", null, "system");

        // Shared defaults for the count and duration reports. Each report gets its own HashMap
        // copy, so later changes to one report's properties don't reach the others.
        Map<String, String> defaultReportProperties = new HashMap<String, String>();
        defaultReportProperties.put("dateRange", "currentMonth");
        defaultReportProperties.put("time_unit", "TIME_UNIT_DAY");

        // Defaults for the deployment detail reports: current month, ordered by application,
        // ascending.
        Map<String, String> deploymentReportProperties = new HashMap<String, String>();
        deploymentReportProperties.put("dateRange", "currentMonth");
        deploymentReportProperties.put("orderField", "application");
        deploymentReportProperties.put("sortType", "asc");

        AbstractReport report = new DeploymentCountReport(UUID
                .randomUUID(), "Deployment Count", "", null, new Date(), false,
                true, new HashMap(defaultReportProperties), new ArrayList(),
                false);

        // The persistence path decides where the report sits in the versioned store, and it must
        // be unique among the seeded reports.
        report.getPersistenceData().setPath(
                "reports/system/Deployment Count");
        // Every seeded report is marked dirty before saveOrUpdate, and the same pairing is
        // repeated for each report below.
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportResource(UUID.randomUUID(),
                "SecurityReportResource", "", null, new Date(), false, true,
                new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/default/SecurityReportResource");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationSumReport(UUID.randomUUID(),
                "Deployment Total Duration", "", null, new Date(), false, true,
                new HashMap(defaultReportProperties), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/system/Deployment Total Duration");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationAverageReport(UUID.randomUUID(),
                "Deployment Average Duration", "", null, new Date(), false,
                true, new HashMap(defaultReportProperties), new ArrayList(),
                false);

        report.getPersistenceData().setPath(
                "reports/system/Deployment Average Duration");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportEnvironment(UUID.randomUUID(),
                "SecurityReportEnvironment", "", null, new Date(), false, true,
                new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/default/SecurityReportEnvironment");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        // The DeploymentReport type is seeded twice, here under reports/default and below under
        // reports/system. Only the name and path differ. The same default/system pairing applies
        // to the other report types.
        report = new DeploymentReport(UUID.randomUUID(), "DeploymentReport", "",
                null, new Date(), false, true, new HashMap(
                        deploymentReportProperties), new ArrayList(), false);

        report.getPersistenceData()
                .setPath("reports/default/DeploymentReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentReport(UUID.randomUUID(), "Deployment Detail", "", null,
                new Date(), false, true, new HashMap(
                        deploymentReportProperties), new ArrayList(), false);

        report.getPersistenceData()
                .setPath("reports/system/Deployment Detail");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationAverageReport(UUID
                .randomUUID(), "DeploymentDurationAverageReport", "", null,
                new Date(), false, true, new HashMap(defaultReportProperties),
                new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/default/DeploymentDurationAverageReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentCountReport(UUID
                .randomUUID(), "DeploymentCountReport", "", null, new Date(),
                false, true, new HashMap(defaultReportProperties),
                new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/default/DeploymentCountReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportComponent(UUID.randomUUID(),
                "Component Security", "", null, new Date(), false, true,
                new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/system/Component Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportResource(UUID.randomUUID(),
                "Resource Security", "", null, new Date(), false, true,
                new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/system/Resource Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationSumReport(UUID.randomUUID(),
                "DeploymentDurationSumReport", "", null, new Date(), false,
                true, new HashMap(defaultReportProperties), new ArrayList(),
                false);

        report.getPersistenceData().setPath(
                "reports/default/DeploymentDurationSumReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportApplication(UUID
                .randomUUID(), "SecurityReportApplication", "", null,
                new Date(), false, true, new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/default/SecurityReportApplication");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportComponent(UUID.randomUUID(),
                "SecurityReportComponent", "", null, new Date(), false, true,
                new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/default/SecurityReportComponent");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportEnvironment(UUID
                .randomUUID(), "Environment Security", "",
                null, new Date(), false, true, new HashMap(),
                new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/system/Environment Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportApplication(UUID
                .randomUUID(), "Application Security", "",
                null, new Date(), false, true, new HashMap(), 
                new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/system/Application Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportUser(UUID.randomUUID(),
                "SecurityReportUser", "", null, new Date(), false, true,
                new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/default/SecurityReportUser");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportUser(UUID.randomUUID(),
                "User Security", "", null, new Date(), false, true,
                new HashMap(), new ArrayList(), false);

        report.getPersistenceData().setPath(
                "reports/system/User Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);
    }

    /**
     * Leaves an existing id alone. A missing id gets a random UUID, which start() later writes
     * back through storeProps.
     */
    private void initializeUniqueId() {
        if (getProps().getProperty("server.unique.id", null) == null) {
            getProps().setProperty("server.unique.id", UUID.randomUUID().toString());
        }
    }

    private void stopLicensing() {
        LicenseServiceLookup.getLicenseCleaner().stop();
    }

    /**
     * A frontend, and a backend with licensing disabled, get the dummy provider. Otherwise the
     * vendor reported by the system configuration picks one of two real providers, and an
     * unrecognized vendor throws and aborts startup. A frontend never starts the background
     * thread, whatever the caller passes.
     */
    private void startLicensing(boolean startBackgroundThread) {
        Class<? extends LicenseServiceProvider> licensingServiceClass = null;
        if (isFrontEndServer()) {
            licensingServiceClass = DummyLicenseServiceProviderImpl.class;
            startBackgroundThread = false;
        }
        else {
            if (getSystemConfiguration().isLicensingDisabled()) {
                licensingServiceClass = DummyLicenseServiceProviderImpl.class;
            }
            else {
                if (getSystemConfiguration().isIBMServer()) {
                    licensingServiceClass = RCLLicenseServiceProviderImpl.class;
                }
                else if (getSystemConfiguration().isHCLServer()) {
                    licensingServiceClass = HclLicenseServiceProviderImpl.class;
                }
                else {
                    throw new RuntimeException("Not a valid vendor name");
                }
            }
        }
        
        LicenseServiceLookup.chooseProvider(licensingServiceClass, startBackgroundThread);
    }

    /**
     * @see com.torrotix.container.tomcat.Container#shutdown()
     */
    @Override
    public void shutdown() {
        // Stops services roughly in reverse of start(). Mode-specific pieces go first, then
        // codestation, runners, scheduler and event services, agent communication, calendar,
        // repository integration, email and workflow, then token cleanup, auditing, HA locks,
        // Hibernate and Derby, and finally the container. Each step catches and logs its own
        // failure so one broken service doesn't keep the rest running.
        Logger log = getLog();
        
        if (!isFrontEndServer()) {
            log.info("Stopping licensing...");
            try {
                // Licensing, upgraders and webhooks exist only on a backend, so this whole branch
                // is skipped in frontend mode.
                stopLicensing();
            }
            catch (Exception e) {
                log.error("Error stopping license cleaner", e);
            }
            log.info("    done");
            
            log.info("Stopping workflow trace upgrade...");
            try {
                stopWorkflowTraceUpgrader();
                log.info("    stopped");
            }
            catch (Exception e) {
                log.error("Stopping workflow trace upgrade", e);
            }
            
            log.info("Stopping Background Upgraders...");
            try {
                stopBackgroundUpgraders();
            }
            catch (Exception e) {
                log.error("Error stopping background upgraders", e);
            }

            // Null when startWebhookService never ran or failed while building its HTTP client.
            if (webhookService != null) {
                log.info("Stopping Webhook Service...");
                try {
                    webhookService.stop();
                }
                catch (InterruptedException e) {
                    log.debug("Interruption stopping webhook service", e);
                    // Restores the interrupt flag so later blocking steps and the caller can still
                    // see the interruption, while shutdown continues.
                    Thread.currentThread().interrupt();
                }
                catch (Exception e) {
                    log.error("Error stopping webhook service", e);
                }
                log.info("    done");
            }
        }
        else {
            log.info("Stopping frontend server connection tracking...");
            try {
                // The tracker is only created in frontend mode, so this branch pairs with
                // initFrontendServerTracking.
                frontendServerTracker.shutdown();
            }
            catch (InterruptedException e) {
                log.debug("Interruption stopping frontend server tracking.", e);
                Thread.currentThread().interrupt();
            }
            catch (Exception e) {
                log.error("Error stopping frontend server tracking.", e);
            }
        }
        
            log.info("Stopping codestation...");
            try {
                // Runs in both modes because configureReplicatedCodestation runs in both. The
                // service reference is cleared first, so a repeated stop does nothing.
                stopReplicatedCodestation();
                log.info("    stopped");
            } catch (Exception e) {
                log.error("Stopping codestation", e);
            }
            
        if (!isFrontEndServer()) {
            log.info("Stopping resource role scheduler...");
            try {
                stopResourceRoleRunner();
                log.info("    stopped");
            }
            catch (Exception e) {
                log.error("Stopping resource role scheduler", e);
            }
            
            log.info("Stopping stack execution scheduler...");
            try {
                stopStackExecutionRunner();
                log.info("    stopped");
            }
            catch (Exception e) {
                log.error("Stopping resource role scheduler", e);
            }
            
            log.info("Stopping scheduler...");
            try {
                // The scheduler exists only on a backend, and stopScheduler also tolerates its
                // absence.
                stopScheduler();
                log.info("    scheduler stopped");
            }
            catch (Exception e) {
                log.error("Stopping scheduler", e);
            }
            
            log.info("Stopping event service...");
            try {
                // Shuts down every event service registered with the manager, synchronous and
                // asynchronous alike.
                DeployServerEventManager.getInstance().shutdownServices();
                log.info("    event services stopped");
            }
            catch (Exception e) {
                log.error("Stopping event service", e);
            }
            log.info("    done");
        }

        // Null on a frontend, where startNetworkSystem never runs.
        if (agentCommSystem != null) {
            log.info("Stopping AC2017 agent communication system...");
            try {
                agentCommSystem.stop();
            }
            catch (Exception e) {
                log.error("Stopping AC2017 agent communication system", e);
            }
            log.info("    done");
        }
        
        // Null on a frontend, because only the backend and test paths create the calendar
        // scheduler.
        if (eventScheduler != null) {
            log.info("Stopping calendar event scheduler...");
            try {
                eventScheduler.shutdown();
                log.info("    calendar events stopped");
            }
            catch (Exception e) {
                log.error("Stopping calendar event", e);
            }
            log.info("    done");
        }
        
        // Created only on a backend by startRepoIntegration.
        if (integrationService != null) {
            log.info("Stopping repository integration service...");
            try {
                integrationService.stop();
                log.info("    integration service stopped");
            }
            catch (Exception e) {
                log.error("Stopping repository integration service", e);
            }
            log.info("    done");
        }
        
        // stopEmail would also reset NotificationService to disabled, but here it runs only when a
        // spooler was started.
        if (spoolManager != null) {
            stopEmail();
        }
            
        if (workflowRuntime != null) {
            log.info("Stopping workflow engine...");
            try {
                // Blocks until the workflow threads finish. An interruption ends the wait but
                // shutdown carries on.
                workflowRuntime.stopAndWaitForShutdown();
            }
            catch (InterruptedException e) {
                log.debug("Interruption stopping workflow engine", e);
                Thread.currentThread().interrupt();
            }
            catch (Exception e) {
                log.error("Stopping workflow engine", e);
            }
            log.info("    done");
        }
        
        log.info("Stopping security system...");
        try {
            // Stops both the expired auth token and the expired nonce cleanup services, each only
            // if it was created.
            stopDeleteExpiredAuthTokensService();
        }
        catch (Exception e) {
            log.error("Stopping security system", e);
        }
        log.info("    done");

        log.info("Stopping auditing service...");
        try {
            stopAuditFactory();
        }
        catch (Exception e) {
            log.error("Stopping auditing service", e);
        }
        log.info("    done");
        
        log.info("Stopping HA lock manager...");
        try {
            // Stopped after the services that take HA locks, such as upgraders and webhooks, have
            // stopped.
            stopHALockManager();
        }
        catch (Exception e) {
            log.error("Stopping HA lock manager", e);
        }
        log.info("    done");
        
        log.info("Stopping hibernate...");
        try {
            // Closed after everything that opens transactions has stopped, since later database
            // work would fail without it.
            UDTxManagerLookup.get().close();
            log.info("    done");
        }
        catch (Exception e) {
            log.error("Stopping Hibernate session factory", e);
        }
        
        // Embedded Derby is shut down only after Hibernate is closed. Errors are deliberately
        // swallowed here.
        if (usingDerby()) {
            try {
                derbyHelper.shutdown(); // connection open while running
            }
            catch (Exception e) {
            }
        }
        
        // Turns off the web app class loader's log output just before the container shuts down.
        Logger.getLogger("org.apache.catalina.loader.WebappClassLoader")
            .setLevel(Level.OFF);
        super.shutdown();
        log.info("*****************************************");
        // Reads the product name after super.shutdown, through the configuration singleton.
        log.info("Stopped " + getSystemConfiguration().getProductDisplayName());
        log.info("*****************************************");
    }
    
    public void stopAuditFactory() {
        getAuditFactory().stop();
    }
    
    /**
     * Deletes temp log files left in the agents log directory, then publishes the service in the
     * ServiceRegistry for lookup by class. It runs after the container has started.
     */
    protected void initializeAgentLogFileService() {
        File logBaseDirectory = ServerLayoutService.getInstance().getAgentsLogsDir().toFile();
        AgentLogFileService agentLogFileService = new AgentLogFileService(logBaseDirectory, getServerId());
        agentLogFileService.deleteAllTempLogFiles();

        ServiceRegistry.getInstance().registerService(AgentLogFileService.class, agentLogFileService);
    }
    
    
    @Override
    public void storeProps() {
        super.storeProps();
    }

    private void startResourceRoleRunner() {
        ResourceSyncService.getInstance().startService();
    }
    
    private void stopResourceRoleRunner() {
        ResourceSyncService.getInstance().stopService();
    }
    
    private void startStackExecutionRunner() {
        StackExecutionService.getInstance().startService(); 
    }
    
    private void stopStackExecutionRunner() {
        StackExecutionService.getInstance().stopService();
    }
    
    /**
     * Case-insensitive match on database.type. A missing property gives false, so Derby is used
     * only when explicitly named.
     */
    private boolean usingDerby() {
        return "derby".equalsIgnoreCase(getProps().getProperty("database.type"));
    }

    /**
     * Builds the Hibernate stack. It rewrites stale config, starts embedded Derby if chosen, tunes
     * the connection pool and isolation level, merges plain and secured props with the
     * second-level cache forced off, checks the database configuration, and then publishes the
     * transaction manager and DBOperator globally. Every later database step in start() depends on
     * this.
     */
    private void startPersistence() throws Exception {
        // The ID generator is installed before Hibernate is configured, so every persistent object
        // created afterwards uses it.
        IDGenerator.setInstance(new IDGeneratorSeqRand());

        SortedProperties props = getProps();
        // Cleans the stored Hibernate properties before they are copied into hibernateProps below.
        updateHibernateConfig();

        if (usingDerby()) {
            derbyHelper = new DerbyHelper(props);
            
            // this has to be here for the Hibernate startup to succeed
            try {
                derbyHelper.startup();
            }
            catch (Exception e) {
                getLog().error(e);
                // A Derby startup failure is logged and rethrown, which aborts startup.
                throw new RuntimeException("Initial Derby startup", e);
            }
        }
        
        // Must follow Derby startup because it may open a direct JDBC connection to test for JDBC4
        // support.
        updateHikariConfig();
        // Stored as a config property before hibernateProps is copied, so the session factory is
        // built with the isolation level.
        setTransactionIsolationLevel();
        
        SortedProperties securedProps = getSecuredProps();
        SortedProperties hibernateProps = new SortedProperties();
        // Secured props are copied second, so a key present in both takes the secured value, such
        // as the encrypted connection password.
        hibernateProps.putAll(props);
        hibernateProps.putAll(securedProps);
        // Forced off on every start, whatever the props contain. updateHibernateConfig has already
        // removed the stored cache settings.
        hibernateProps.put("hibernate.cache.use_second_level_cache",
                Boolean.FALSE.toString());

        hibernateUtil2 = PersistenceConfig.configureFromProperties(hibernateProps);
        
        SessionFactory sessionFactory = hibernateUtil2.getSessionFactory();
        
        // check the SQL Server configuration and exit if it is wrong
        TxManager checkTxman = new TxManager(sessionFactory);
        // The check uses a throwaway TxManager on the new SessionFactory.
        new SQLServerConfigChecker(getLog(), checkTxman).checkAndExitIfWrong();
        // Drops the check TxManager's thread-local state so nothing of it stays on this thread
        // when the real manager is installed.
        checkTxman.removeThreadLocalState();

        UDTxManager txman = new UDTxManager(sessionFactory);
        PersistenceConfig.initBackCompFetchProfiles(txman);
        // From here UDTxManagerLookup.get() returns this manager. UDTxManagerReference.INSTANCE is
        // what the HA lock manager, VC repository and DBOperator are built on.
        UDTxManagerLookup.init(txman);
        UDTxManagerReference txmanRef = UDTxManagerReference.INSTANCE;
        
        PropertyConfiguration.configureStandardFactories();
        dbOperator = new DBOperator(txmanRef);
        DBOperatorLookup.setDBOperator(dbOperator);
    }

    /**
     * Migrates the stored configuration. It sets the JCache default class loader, drops obsolete
     * cache and dialect properties, and runs two one-time steps keyed by once.* properties.
     * Removals outside changeConfigOnce run on every start.
     */
    void updateHibernateConfig() {
        Caching.setDefaultClassLoader(Thread.currentThread().getContextClassLoader());
        
        // remove the obsolete transaction manager lookup property
        removeConfigProperty("hibernate.transaction.manager_lookup_class",
                "com.torrotix.ds.hibernate.TransactionManagerLookup");
        
        // Version 2 deletes the old cache XML files under ../conf/server. The IOException is
        // rethrown unchecked because Runnable can't throw checked exceptions, and it aborts
        // startup. Since the marker is written only after success, the step runs again on the next
        // start.
        changeConfigOnce("update_ehcache_3_provider",
                         2,
                         () -> {
                             try {
                                 Path serverConfDir = Paths.get("../conf/server");
                                 Files.deleteIfExists(serverConfDir.resolve("ehcache.xml"));
                                 Files.deleteIfExists(serverConfDir.resolve("ehcache3.xml"));
                             }
                             catch (IOException e) {
                                 throw new UncheckedIOException(e);
                             }
                         });
        
        // These cache properties are removed on every start, so a value added back by hand never
        // takes effect.
        removeConfigProperty("hibernate.cache.provider_class");
        removeConfigProperty("hibernate.cache.region.factory_class");
        removeConfigProperty("hibernate.cache.use_second_level_cache");
        removeConfigProperty("hibernate.javax.cache.provider");
        removeConfigProperty("hibernate.javax.cache.uri");
        
        // Removes the stored dialect once; a later manual entry survives because
        // once.remove_hibernate_dialect is then 1.
        changeConfigOnce("remove_hibernate_dialect", 
                         1,
                         () -> removeConfigProperty("hibernate.dialect"));
    }
    
    /**
     * Registers the artifact repository directory as the "repository" VFS store with a non-copying
     * staging factory, then publishes the local version artifact service by class.
     */
    private void startVFS() {
        Logger log = getLog();
        
        log.info("Starting Versioned File Storage...");
        
        StagingDirectoryFactory stagingFactory = new NonCopyingStagingDirectoryFactory();
        
        VFSHelper helper = VFSHelper.getInstance();
        
        helper.registerVFSRepository(ServerLayoutService.getInstance().getArtifactRepositoryDir().toFile(), "repository", stagingFactory);
        
        ServiceRegistry.getInstance().registerService(
                VersionArtifactService.class, new LocalVersionArtifactService());
        log.info("  done");
    }
    
    /**
     * Registers the property sheet and definition read/write interceptors and installs the
     * property sheet lookup. It adds to a global registry on each call, which is why
     * initializeForTesting clears that registry on reinit.
     */
    private void startProperties() {
        com.torrotix.air.property.interceptors.InterceptorRegistry registry = InterceptorRegistryLookup.getInterceptorRegistry();
        registry.registerPropSheetReadInterceptor(new PropSheetReadInterceptor());
        registry.registerPropSheetWriteInterceptor(new PropSheetWriteInterceptor());
        registry.registerPropSheetDefReadInterceptor(new PropSheetDefReadInterceptor());
        registry.registerPropSheetDefWriteInterceptor(new PropSheetDefWriteInterceptor());
        PropertyConfiguration.getInstance().setPropSheetLookup(new PropSheetLookup());
    }

    /**
     * Each schedule method below catches RuntimeException and only logs it, so one failed schedule
     * doesn't stop the others or startup.
     */
    private void scheduleCleanup() {
        try {
            ArtifactCleanupScheduledEvent.scheduleNextEvent();
        }
        catch (RuntimeException e) {
            getLog().error("Failed Scheduling Cleanup", e);
        }
    }

    private void scheduleAuditLogsCleanup() {
        try {
            CleanupAuditLogsScheduledEvent.scheduleNextEvent();
        }
        catch (RuntimeException e) {
            getLog().error("Failed Scheduling REST call log cleanup", e);
        }
    }

    private void scheduleSourceConfigExecutionRecordCleanup() {
        try {
            SourceConfigExecutionRecordCleanupScheduledEvent.scheduleNextEvent();
        }
        catch (RuntimeException e) {
        getLog().error("Failed Scheduling Version Import Record Cleanup", e);
        }
    }
    
    private void scheduleWaterMarkCollectionEvent() {
        try {
            WaterMarkCollectionScheduledEvent.scheduleNextEvent();
        }
        catch (RuntimeException e) {
        getLog().error("Failed Scheduling Watermark collection", e);
        }
    }

    private void scheduleHistoryCleanup() {
        try {
            HistoryCleanupScheduledEvent.scheduleNextEvent();
        }
        catch (RuntimeException e) {
            getLog().error("Failed Scheduling History Cleanup", e);
        }
    }

    private void scheduleTaskCleanup() {
        try {
            TaskCleanupEvent.scheduleNextEvent();
        }
        catch (RuntimeException e) {
            getLog().error("Failed Scheduling stale task cleanup", e);
        }
    }
    
    /**
     * Empties the directory but keeps the directory itself. An IOException is logged with its
     * message only, and startup continues.
     */
    void cleanupDirectory(File directory) {
        Logger log = getLog();
        log.info("Cleaning up temp directory");
        
        try {
            FileUtils.cleanDirectory(directory);
        } 
        catch (IOException e) {
            log.error("Error cleaning up temp directory: " + e.getMessage());
        }
    }

    /**
     * Registers the VC helper for each versioned type, builds a new Repository on the shared
     * transaction manager and HA lock manager, installs read, dirty and write interceptors, and
     * starts it. startThreads controls the repository's metadata thread: start() passes true and
     * tests pass false.
     */
    private void startVC(boolean startThreads) throws InterruptedException {
        Logger log = getLog();
        log.info("Starting Versioned Configuration...");
        VCHelperRegistry registry = new VCHelperRegistry();
        registry.registerHelper(new ActivityGraphVCHelper());
        registry.registerHelper(new ApplicationProcessVCHelper());
        registry.registerHelper(new PatternApplicationProcessVCHelper());
        registry.registerHelper(new ApprovalProcessVCHelper());
        registry.registerHelper(new PromotedComponentProcessVCHelper());
        registry.registerHelper(new DraftComponentProcessVCHelper());
        registry.registerHelper(new ComponentTemplateVCHelper());
        registry.registerHelper(new ApplicationTemplateVCHelper());
        registry.registerHelper(new EnvironmentTemplateVCHelper());
        registry.registerHelper(new ConfigTemplateVCHelper());
        registry.registerHelper(new ReportVCHelper());
        registry.registerHelper(new PostProcessingScriptVCHelper());
        registry.registerHelper(new SecuredPersistentProcessVCHelper());
        registry.registerHelper(new ExternalApprovalProcessVCHelper());
        registry.registerHelper(new SshAgentInstallPropertiesVCHelper());
        // The same helper registry is handed to the property configuration, so property sheets are
        // versioned through these helpers too.
        PropertyConfiguration.configureVCHelperRegistry(registry);
        
        Repository repository = new Repository(
                UDTxManagerReference.INSTANCE, 
                registry, 
                new UDVCConfiguration(),
                UDHALockManagerLookup.get());
        repository.setStartMetadataThread(startThreads);
        
        // A previous repository exists when this runs again, as in a test reinit. It is shut down
        // before the new one is installed, so only one stays active.
        Repository oldRepository = VCUtil.getInstance().getRepository();
        if (oldRepository != null) {
            oldRepository.shutdown();
        }
        // Both VCUtil and PropertyConfiguration must point at the same repository, or property
        // reads and VC reads would use different stores.
        VCUtil.getInstance().setRepository(repository);
        PropertyConfiguration.getInstance().setRepository(repository);
        this.repository = repository;
        
        // reads
        InterceptorRegistry.getInstance().registerReadInterceptor(new SecurityReadInterceptor());
        
        // dirties
        InterceptorRegistry.getInstance().registerDirtyInterceptor(new SecurityDirtyInterceptor());
        // Interceptors go on the global InterceptorRegistry, so calling startVC twice adds
        // duplicates unless the registry is cleared first.
        InterceptorRegistry.getInstance().registerDirtyInterceptor(new DeletedDirtyInterceptor());
        InterceptorRegistry.getInstance().registerDirtyInterceptor(new ParentChildDirtyInterceptor());
        InterceptorRegistry.getInstance().registerDirtyInterceptor(new ComponentVersionIntegrityInterceptor());
        
        // writes
        InterceptorRegistry.getInstance().registerWriteInterceptor(new TemplateWriteInterceptor());
        // Agent property sheet writes get their own write interceptor alongside the template
        // interceptor.
        InterceptorRegistry.getInstance().registerWriteInterceptor(new AgentUserDefinedPropSheetWriteInterceptor());
        
        // Started last, once all helpers and interceptors are registered.
        repository.start();
        log.info("  done");
    }
    
    /**
     * scheduler.threads defaults to 1, and a non-numeric value throws NumberFormatException,
     * aborting startup. Frontends never call this, so their ServiceRegistry has no
     * SchedulerService.
     */
    private void startScheduler() {
        int schedulerThreads = Integer.parseInt(getProps().getProperty("scheduler.threads", "1"));
        SchedulerService scheduler = new SchedulerService(schedulerThreads);
        ServiceRegistry.getInstance().registerService(SchedulerService.class, scheduler);
    }
    
    private void stopScheduler() {
        // Returns null when startScheduler never ran, as on a frontend, so the stop is skipped.
        SchedulerService scheduler = ServiceRegistry.getInstance().getInstance(SchedulerService.class);
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    private void stopHALockManager() {
        HALockManager lm = UDHALockManagerLookup.get();
        if (lm != null) {
            lm.stop();
        }
    }
    /**
     * Batch size defaults to 500 and sleep time to 5000, and both are passed to the upgrader as
     * given. A non-numeric property value throws and aborts startup.
     */
    private void startWorkflowTraceUpgrader() {
        Properties properties = getProps();
        String maxBatchSizeStr = 
                properties.getProperty("workflow.trace.upgrader.batch.size", "500");
        int maxBatchSize = Integer.parseInt(maxBatchSizeStr);
        String batchSleepTimeStr = 
                properties.getProperty("workflow.trace.upgrader.batch.sleeptime", "5000");
        int batchSleepTime = Integer.parseInt(batchSleepTimeStr);
        
        workflowTracerUpgrader = new WorkflowTraceUpgrader(
                new UDWorkflowTraceUpgraderHALocking(),
                UDTxManagerLookup.get(),
                maxBatchSize,
                batchSleepTime);
        workflowTracerUpgrader.start();
    }
    
    /**
     * Asks the upgrader to stop, then waits with awaitShutdown(10000). An interruption restores
     * the flag and gives up waiting rather than delaying shutdown.
     */
    private void stopWorkflowTraceUpgrader() {
        if (workflowTracerUpgrader != null) {
            workflowTracerUpgrader.stop();
            
            try {
                workflowTracerUpgrader.awaitShutdown(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    private void stopReplicatedCodestation() {
        // Reads and clears the field before stopping, so a second call sees null and returns.
        CodestationService cs = codestationService;
        codestationService = null;
        if (cs != null) {
            cs.stop();
        }
    }

    private void startRepoIntegration() {
        // The polling period comes from the system configuration at start time. A later change
        // needs a restart of this service.
        integrationService = new RepoIntegrationService(
                getSystemConfiguration().getRepoAutoIntegrationPeriod());
        integrationService.start();
    }
    
    /**
     * Used on test reinit. It waits for the old runtime to stop and clears the field so a fresh
     * one can be built.
     */
    private void stopWorkflowEngine() throws Exception {
        if (workflowRuntime != null) {
            workflowRuntime.stopAndWaitForShutdown();
            workflowRuntime = null;
        }
    }

    /**
     * Builds a workflow runtime on its own TxManager over the shared SessionFactory and sizes its
     * thread pool. It registers the runtime in the ServiceRegistry, replacing any earlier one,
     * then registers trace analyzers for four activity types. Finally it services lock requests
     * that were pending.
     */
    private void startWorkflowEngine(boolean readOnly) {
        GraphActivityPropertyResolverLookup.init(new GraphActivityPropertyResolverImpl());
        
        // A dedicated TxManager, separate from the global one, so workflow transactions keep their
        // own per-thread state.
        TxManager txman = new TxManager(hibernateUtil2.getSessionFactory());
        PersistenceConfig.initBackCompFetchProfiles(txman);

        WorkflowRuntimeStore workflowStore = new UDWorkflowRuntimeStore(txman);
        VersionedActivityGraphRepo graphStore = new VersionedActivityGraphRepo();
        
        int minThreadCount = Integer.getInteger(WORKFLOW_THREAD_POOL_SIZE, 10);
        // With the default floor of 10: on 8 processors max(10, 16) = 16 threads, and on 4
        // processors max(10, 8) = 10.
        int threadCount = Math.max(minThreadCount,
                2 * Runtime.getRuntime().availableProcessors());
        
        if (!readOnly) {
            workflowRuntime = new WorkflowRuntime(
                    workflowStore, graphStore, threadCount);
        }
        else {
            // Read-only on frontends: the subclass below throws on every call that would create or
            // change a workflow.
            workflowRuntime = new ReadOnlyWorkflowRuntime(
                    workflowStore, graphStore, threadCount);
        }
        ServiceRegistry.getInstance().registerService(WorkflowRuntime.class, workflowRuntime);
        
        // Each analyzer is keyed by the activity class name, so renaming an activity class breaks
        // the mapping.
        TraceAnalyzerRegistry registry = TraceAnalyzerRegistry.getInstance(); 
        registry.registerTraceAnalyzer(
                RunComponentProcessActivity.class.getName(), 
                RunComponentProcessTraceAnalyzer.class);
        
        registry.registerTraceAnalyzer(
                PluginCommandActivity.class.getName(), 
                PluginCommandTraceAnalyzer.class);
        
        registry.registerTraceAnalyzer(
                ComponentEnvironmentIteratorActivity.class.getName(), 
                ComponentEnvironmentIteratorTraceAnalyzer.class);

        registry.registerTraceAnalyzer(
                RunProcessActivity.class.getName(), 
                RunProcessTraceAnalyzer.class);
        
        // Runs after the runtime is registered in the ServiceRegistry and the analyzers are in
        // place.
        LockManager.getInstance().servicePendingLockRequests();
        
        getLog().info("Workflow Engine Started");    
    }
    private void startHALockManager() {
        getLog().info("Starting HA Lock Manager...");
        // Each start gets a fresh random owner UUID, so this process's locks are told apart from
        // those of other servers and earlier runs.
        UUID owner = UUID.randomUUID();
        HALockManager impl = new HALockManager(owner, UDTxManagerReference.INSTANCE);
        UDHALockManagerLookup.init(impl);
    }
    
    /**
     * Runs the database probe under the fixed HA lock, so servers sharing the database probe one
     * at a time. unlock is in finally, so a failing probe doesn't leave the lock held. sync()
     * waits for the operation to finish before startup continues.
     */
    private void probePropValueNameCaseSensitivity() throws InterruptedException {
        getLog().info("Checking ps_prop_value.name case sensitivity...");
        UUID lock = UUID.fromString(PROBE_PROP_VALUE_NAME_CASE_SENSITIVITY_LOCK_ID);
        HALockManager lm = UDHALockManagerLookup.get();
        lm.createLock(lock);
        lm.lock(lock);
        try {
            dbOperator.runSync(null, new ProbePropValueNameCaseSensitivityOperation())
                .sync();
        }
        finally {
            lm.unlock(lock);
        }
    }
    
    /**
     * Plugin updates run on a daemon thread, so startup doesn't wait for them and the thread won't
     * keep the JVM alive.
     */
    private void updatePlugins() {
        Thread pluginUpdateThread = new Thread(new PluginUpdate(), "PluginUpdate");
        pluginUpdateThread.setDaemon(true);
        pluginUpdateThread.start();
    }
    
    private void startInventory() {
        
        ServiceRegistry.getInstance().registerService(
                DeployInventoryFactory.class, getDeployInventoryFactory());
    }
    
    /**
     * Used only by initializeForTesting. It creates a synchronous event service with the calendar,
     * cleanup, report, property definition and watermark listeners and sets it as the property
     * event sender, then starts a calendar scheduler.
     */
    private void startSynchronousEventService() {
        EventService syncEventService = new SynchronousEventService();
        DeployServerEventManager.getInstance().registerService(syncEventService);
        syncEventService.registerEventListener(new DeployCalendarEventListener());
        syncEventService.registerEventListener(new ArtifactCleanupEventListener());
        syncEventService.registerEventListener(new CleanupAuditLogsEventListener());
        syncEventService.registerEventListener(new SourceConfigExecutionRecordCleanupEventListener());
        syncEventService.registerEventListener(new HistoryCleanupEventListener());
        syncEventService.registerEventListener(new TaskCleanupEventListener(FactoryLookup.getCalendarFactory(), 
                FactoryLookup.getTaskFactory()));
        syncEventService.registerEventListener(new ReportEventListener());
        syncEventService.registerEventListener(new PropDefDefaultValueListener());
        syncEventService.registerEventListener(new PropDefDeletedListener());
        syncEventService.registerEventListener(new PropDefCreatedListener());
        syncEventService.registerEventListener(new WaterMarkEventListener());
        
        // Replaces any sender set earlier, so property events go to this synchronous service.
        PropertyConfiguration.getInstance().setEventSender(syncEventService);

        eventScheduler = new CalendarEntryNotificationService(
                new EventSendingNotifierFactory());
        eventScheduler.start();
    }

    /**
     * Backend setup: an asynchronous event service with the calendar, cleanup, report and
     * watermark listeners, then the calendar scheduler. The property definition listeners are not
     * here because they live on the synchronous service from startPropertyEventService.
     */
    private void startEventService() {
        Logger log = getLog();
        
        log.info("Configuring Event Service...");
        asyncEventService = new AsynchronousEventService();
        DeployServerEventManager.getInstance().registerService(asyncEventService);
        asyncEventService.registerEventListener(new DeployCalendarEventListener());
        asyncEventService.registerEventListener(new ArtifactCleanupEventListener());
        asyncEventService.registerEventListener(new CleanupAuditLogsEventListener());
        asyncEventService.registerEventListener(new SourceConfigExecutionRecordCleanupEventListener());
        asyncEventService.registerEventListener(new HistoryCleanupEventListener());
        asyncEventService.registerEventListener(new TaskCleanupEventListener(FactoryLookup.getCalendarFactory(), 
                FactoryLookup.getTaskFactory()));
        asyncEventService.registerEventListener(new ReportEventListener());
        asyncEventService.registerEventListener(new WaterMarkEventListener());
        log.info("  done");
        
        log.info("Starting calendar event scheduler...");
        eventScheduler = new CalendarEntryNotificationService(
                new EventSendingNotifierFactory());
        eventScheduler.start();
        log.info("  done");
    }
    
    /**
     * Needs a calendar scheduler from startEventService or startSynchronousEventService;
     * eventScheduler is null otherwise.
     */
    public void stopEventService() {
        eventScheduler.shutdown();
    }
    
    public void stopAsyncEventService() {
        asyncEventService.shutdown();
    }
    
    /**
     * A separate synchronous service with only the three property definition listeners, installed
     * as the property event sender. start() must call it before startProperties.
     */
    public void startPropertyEventService() {
        EventService syncEventService = new SynchronousEventService();
        DeployServerEventManager.getInstance().registerService(syncEventService);
        syncEventService.registerEventListener(new PropDefDefaultValueListener());
        syncEventService.registerEventListener(new PropDefDeletedListener());
        syncEventService.registerEventListener(new PropDefCreatedListener());
        
        PropertyConfiguration.getInstance().setEventSender(syncEventService);
    }

    public void shutdownAsyncEventService() {
        if (asyncEventService != null) {
            asyncEventService.shutdown();
        }
    }

    /**
     * Configures notification templates from the storage directory. A NotificationException there
     * is logged and setup continues. Email spooling starts only when startEmail is true, and only
     * a backend passes true.
     */
    private void startNotificationService(boolean startEmail) 
        throws JDOMException, IOException, NotificationException {
        
        Logger log = getLog();
        
        log.info("Configuring Notifications...");
        
        String notificationTemplateDir = getSystemConfiguration().getNotificationStorageDir();
        
        try {
        getNotificationConfig().configure(notificationTemplateDir, startEmail);
        } catch(NotificationException e) {
            log.error("Failed to start notification service", e);
        }
        
        log.info("  done");
        
        
        if (startEmail) {
            startEmail();
        }
    }
    
    /**
     * Builds the webhook service with an async HTTP client, a one-thread scheduled pool, the HA
     * lock manager and the DBOperator. It then registers eight webhook listeners on
     * asyncEventService and starts the service. If building the HTTP client fails, the error is
     * logged and webhooks stay off.
     */
    private void startWebhookService() {
        Logger log = getLog();
        
        log.info("Starting webhook service...");
        try {
            webhookService = new WebhookService(
                    getWebhookMessageFactory(),
                    new AsyncHttpClient(),
                    Executors.newScheduledThreadPool(1),
                    UDHALockManagerLookup.get(),
                    dbOperator);
            
            // Requires asyncEventService from startEventService, which start() runs earlier in the
            // same backend branch.
            asyncEventService.registerEventListener(
                    new ApprovalCompletedWebhookEventListener());
            asyncEventService.registerEventListener(
                    new ApplicationProcessRequestStartWebhookListener());
            asyncEventService.registerEventListener(
                    new ApplicationProcessCompletedWebhookEventListener());
            asyncEventService.registerEventListener(
                    new ExternalApprovalCompletedWebhookEventListener());
            asyncEventService.registerEventListener(
                    new GenericProcessRequestStartWebhookEventListener());
            asyncEventService.registerEventListener(
                    new GenericProcessCompletedWebhookEventListener());
            asyncEventService.registerEventListener(
                    new ScheduledProcessNotStartedWebhookEventListener());
            asyncEventService.registerEventListener(
                    new TaskCreatedWebhookEventListener());
            
            webhookService.start();
        }
        catch (IOReactorException e) {
            log.error("Failed to start webhook http client.", e);
        }
        
        log.info("  done");
    }
    
    /**
     * Stops the spooler first. If no email service exists yet, it configures notifications from
     * scratch; otherwise it resets the existing email service's session and restarts spooling. A
     * frontend never starts the spooler.
     */
    public void restartEmailService() throws JDOMException, IOException, NotificationException {
        boolean startEmail = !isFrontEndServer();
        stopEmail();
        if (getNotificationConfig().getEmailService() == null) {
            // configure acts only once per instance: a fresh one makes it build the mail service
            NotificationConfig.reset();
            startNotificationService(startEmail);
        }
        else {
            getNotificationConfig().getEmailService().resetSession();
            if (startEmail) {
                startEmail();
            }
        }
    }
    
    /**
     * Protected so a subclass can override where the configuration comes from; every other method
     * reads it through here.
     */
    protected SystemConfiguration getSystemConfiguration() {
        return SystemConfiguration.getInstance();
    }
    
    protected NotificationConfig getNotificationConfig() {
        return NotificationConfig.getInstance();
    }

    /**
     * Spools mail into a spooled-email directory under the configured mail storage, passing 5 to
     * EmailSpoolManager as given. Notification listeners are registered only when an email service
     * exists; otherwise only a warning is logged.
     */
    private void startEmail() throws NotificationException {
        Logger log = getLog();
        
        log.info("Configuring email spooler...");
        
        File storageDir = 
            new File(getSystemConfiguration().getDeployMailStorage());
        EmailService emailService = getNotificationConfig().getEmailService();
        File spooledEmailDir = new File(storageDir, "spooled-email");
        EmailLock emailLock = new UDEmailLocking();
        if (emailService != null) {
            spoolManager = new EmailSpoolManager(emailService, spooledEmailDir, 5,
                    emailLock);
            log.debug("    spooled email storage located in " + spooledEmailDir);
            spoolManager.startCollector();
        
            // Ties notifications to asyncEventService, so startEventService must have run. The
            // listeners registered below cover process, approval, task and not-started events.
            NotificationService notificationService = 
                NotificationService.initialize(asyncEventService, spoolManager);
            notificationService.registerEventListener(
                    new ApplicationProcessCompletedNotificationEventListener());
            notificationService.registerEventListener(
                    new ApplicationProcessRequestStartNotificationEventListener());
            notificationService.registerEventListener(
                    new ApprovalCompletedNotificationEventListener());
            notificationService.registerEventListener(
                    new ExternalApprovalNotificationEventListener());
            notificationService.registerEventListener(
                    new ChildWorkflowNotificationEventListener());
            notificationService.registerEventListener(
                    new TaskCreatedNotificationEventListener());
            notificationService.registerEventListener(
                    new GenericProcessRequestStartNotificationEventListener());
            notificationService.registerEventListener(
                    new GenericProcessCompletedNotificationEventListener());
            notificationService.registerEventListener(
            		new ProcessNotStartedNotificationEventListener());
        }
        else {
            log.warn("Mail server not configured, spooled emailing not started");
        }
        log.info("  done");
    }

    /**
     * Always switches NotificationService to disabled, even when there was no spooler to stop.
     */
    private void stopEmail() {
        if (spoolManager != null) {
            Logger log = getLog();
            log.info("Stopping email spooler...");
            try {
                spoolManager.shutdownCollector();
                log.info("    email spooler stopped");
            }
            catch (Exception e) {
                log.error("Stopping email spooler", e);
            }
            log.info("    done");
        }
        NotificationService.initializeDisabled();
    }

    /**
     * Runs the one-time server key alias upgrade, then in one forced transaction removes
     * connections registered to this server and, outside HA, marks all agents and relays offline.
     * It then creates, starts and connects the agent communication system.
     */
    private void startNetworkSystem() throws Exception {
        // Start the network comm system
        Logger log = getLog();
        log.info(String.format(
                "Configuring Agent Network System for %s setup...",
                (isHA() ? "HA" : "single-server")));
        
        // Must run before WebAgentCommConfig reads the props, so the config sees the upgraded key
        // alias.
        upgradeWebAgentCommConfig();
        
        Properties props = getProps();
        Properties securedProps = getSecuredProps();
        
        WebAgentCommConfig webAgentCommConfig = new WebAgentCommConfig(
                ServerLayoutService.getInstance(), props, securedProps);
        

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // Remove any connections registered to this server
            getServerFactory().removeConnectionsForOwner(getServerId());
            
            // In HA mode agents and relays keep their state, and only this server's own
            // connections are removed.
            if (!isHA()) {
                getAgentFactory().markAllAgentsOffline();
                getRelayFactory().markAllRelaysOffline();
            }
            txman.commit();
        }
        catch (Exception e) {
            // Any database failure here is rethrown and aborts startup. forceEnd in finally still
            // closes the transaction.
            throw new RuntimeException(e);
        } finally {
            txman.forceEnd();
        }
        
        // Start and connect to the communication system
        ServerFeatures features = new ServerFeatures();
        // Advertised to agents in the server's feature set.
        features.addFeature("plugin-list-ver");
        
        agentCommSystem = new AgentCommunicationSystemFactory().create(
                webAgentCommConfig,
                getServerId(),
                features,
                new KnownServerSet(),
                dbOperator,
                isHA());
        agentCommSystem.start();
        // Connects only after start() has brought the system up.
        agentCommSystem.connectToKnownServers();
        
        log.info(" done");
    }
    
    /**
     * Runs the server key alias upgrade through changeConfigOnce, so it happens only while
     * once.set_server_key_alias is missing or below 1.
     */
    private void upgradeWebAgentCommConfig() {
        WebAgentCommConfigServerKeyAliasUpgrade upgrade =
                new WebAgentCommConfigServerKeyAliasUpgrade(
                        ServerLayoutService.getInstance(),
                        getProps(),
                        getSecuredProps(),
                        CryptStringUtilWrapper.INSTANCE);
        changeConfigOnce(
                "set_server_key_alias",
                1,
                upgrade);
    }

    /**
     * Delay and interval come from JVM system properties with defaults 5 and 10, in minutes: the
     * first collection runs 5 minutes after start and then every 10. It needs the SchedulerService
     * from startScheduler, which is why only a backend calls it.
     */
    private void startAgentUsageTracking() {
        int delay = Integer.parseInt(System.getProperty("com.torrotix.ds.rcl.tracking.delay", "5"));
        int interval = Integer.parseInt(System.getProperty("com.torrotix.ds.rcl.tracking.interval", "10"));
        SchedulerService service = ServiceRegistry.getInstance().getInstance(SchedulerService.class);
        service.scheduleRecurring(new AgentUsageCollector(), delay, interval, TimeUnit.MINUTES);
    }
    
    /**
     * Sets LDAP pool defaults and installs a JAAS configuration that routes named realms over the
     * login configuration. It then sets the access managers, starts token and nonce cleanup on a
     * backend, and fills SecurityConfiguration with fixed user, role and protected ids.
     */
    private void startSecuritySystem() {
        Logger log = getLog();
        
        log.info("Configuring Security System...");
        
        configureLdapPooling();
        
        // configure jaas security realms
        PrefixedConfiguration prefixedConfig = new PrefixedConfiguration(
                new LoginConfiguration());
        // ActiveMQ and SQLJDBCDriver realms go to the JVM's own JAAS configuration and
        // OpenIDConnect to the OIDC configuration. If reading the JVM configuration throws, the
        // rest of these realms are skipped, the error goes to debug, and the prefixed
        // configuration is still installed.
        try {
            Configuration jvmConfig = Configuration.getConfiguration();
            prefixedConfig.addConfiguration("ActiveMQ", jvmConfig);
            prefixedConfig.addConfiguration("SQLJDBCDriver", jvmConfig);
            prefixedConfig.addConfiguration("OpenIDConnect", 
                    new OIDCLoginConfiguration());
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Error getting default jaas configuration.", e);
            }
        }
        Configuration.setConfiguration(prefixedConfig);
        log.info("Configured authentication realms in JAAS.");

        // The realm names passed here must match the names registered on the JAAS configuration
        // above.
        AccessManagerFactory.setAccessManager(new LocalAccessManager("APIAuthentication"));
        AccessManagerFactory.setOpenIDAccessManager(new OpenIDAccessManager("OpenIDConnect"));
        
        // Cleanup services run only on a backend. On a frontend the fields stay null and the stop
        // and restart methods skip them.
        if (!isFrontEndServer()) {
            deleteExpiredAuthTokensService = new AuthTokenCleanupService();
            deleteExpiredAuthTokensService.start();
            
            deleteExpiredNonceService = new NonceCleanupService();
            deleteExpiredNonceService.start();
        }
        
        // The ids below are fixed values registered with the security configuration. One id can be
        // both a system user and an all-permissions user, and several are also registered as
        // non-deletable.
        SecurityConfiguration secConf = SecurityConfiguration.getInstance();
        secConf.setUserLookup(new UserLookup());
        
        secConf.setSecurityAdminActionName("Manage Security");
        secConf.setTeamAdminActionName("Add Team Members");
        secConf.addUserIdWithAllPermissions("20000000000000000000000001000000");
        secConf.addSystemUserId("20000000000000000000000111000000");
        secConf.addUserIdWithAllPermissions("20000000000000000000000111000000");
        secConf.addSystemUserId("20000000000000000000011111000000"); // no-permissions user
        secConf.setUserWithNoPermissions("20000000000000000000011111000000");
        secConf.setSecurityPolicy(new UDSecurityPolicy());
        secConf.setSystemRoleId("20000000000000000000000000010001");
        
        secConf.addNonDeletableId("20000000000000000000000000010001"); // system role
        secConf.addNonDeletableId("979b2e9f-d214-49f6-87c5-6f0403829df1");
        secConf.addNonDeletableId("f722b338-01c1-43cb-bc53-853cfb0d2249");
        secConf.addNonDeletableId("251a33d3-3e62-47c5-b64e-ad4b0494cecb");
        
        secConf.addNonDeletableId("20000000000000000000000001000000");
        secConf.addNonDeletableId("20000000000000000000000111000000");
        secConf.addNonDeletableId("20000000000000000000011111000000"); // no-permissions user
        
        secConf.addNonDeletableId("3bc38da4-4811-4aa6-bef3-05d87d34d0b5");
        secConf.addNonDeletableId("fcb9ec26-4f0d-4c8a-83df-2a55afcb7153");
        secConf.addNonDeletableId("79f349d5-0c10-476b-a8ca-35367cf689c9");
        secConf.addNonDeletableId("20000000000000000000000100000000");
        
        secConf.addNonDeletableId("152af02e-1c31-4d8c-95bf-36e20851a83d");
        
        secConf.addNonDeletableId("cb696ca8-108c-4418-8aee-8e8cc7482078");
        
        secConf.addNoTeamsUserId("cb696ca8-108c-4418-8aee-8e8cc7482078");
        
        secConf.addNoGroupsUserId("cb696ca8-108c-4418-8aee-8e8cc7482078");
        
        log.info(" done");
    }
    
    /**
     * Stops both cleanup services, each only if it was created.
     */
    public void stopDeleteExpiredAuthTokensService() {
        if (deleteExpiredAuthTokensService != null) {
            deleteExpiredAuthTokensService.stop();
        }
        if (deleteExpiredNonceService != null) {
            deleteExpiredNonceService.stop();
        }
    }
    
    /**
     * Copies SUPPORTED_LOCALES into a list for TranslateUtil, loads the server bundle, and sets
     * the default locale from the system configuration.
     */
    private void startTranslation() {
        List<Locale> supportedLocales = new ArrayList<Locale>();
        for (Locale locale : SUPPORTED_LOCALES) {
            supportedLocales.add(locale);
        }
        
        TranslateUtil.init(supportedLocales);
        TranslateUtil.getInstance().loadBundle(
                "com.torrotix.ds.i18n.ServerBundle");
        TranslateUtil.setDefaultLocale(getSystemConfiguration().getDefaultLocale());
    }
    
    public CalendarEntryNotificationService getCalendarService() {
        return eventScheduler;
    }
    
    public BackendProxyClient getBackendProxyClient() {
        return backendProxyClient;
    }

    /**
     * Loads encryption keys from the plain and secured props, with secured values winning on
     * shared keys. It always installs the URL token helper with the primary key. The DFE token
     * helper is installed only on a frontend or when the user id auth scheme is enabled.
     */
    protected void initializeEncryptionKey() throws Exception {
        Properties props = new Properties();
        props.putAll(getProps());
        props.putAll(getSecuredProps());

        EncryptionKeyStoreUtil util = new EncryptionKeyStoreUtil(props);
        util.loadEncryptionKeys();

        SecretKey primaryKey = util.getPrimaryKey();
        
        if (isFrontEndServer() || isUserIdAuthSchemeEnabled()) {
            HelperLookup.setDfeTokenHelper(new DfeTokenHelper(primaryKey));
        }
        HelperLookup.setUrlTokenHelper(new UrlTokenHelper(primaryKey));
    }

    /**
     * Wires codestation storage. It builds the blob store from props and a database pointer store,
     * then a blob manager and artifact set manager keyed by the server's unique id, with
     * replication off, and a codestation service. All of them are published through lookups.
     * startUpgrader decides whether the codestation upgrader's background run starts.
     */
    private void configureReplicatedCodestation(boolean startUpgrader) 
            throws GeneralSecurityException {
        
        getLog().info("Configuring Replicated Codestation...");
        
        // set server content-length buffer system properties if not already set
        setUnsetConfigProperty("jersey.config.server.contentLength.buffer", "65536");
        // Both buffer settings are set only when the JVM property is unset, so values given on the
        // command line take precedence.
        setUnsetConfigProperty("jersey.config.io.bufferSize", "65536");
        
        TxManager txman = UDTxManagerLookup.get();
        SortedProperties props = getProps();
        // Needs server.unique.id, so initializeUniqueId must have run first.
        UUID id = UUIDUtil.fromString(props.getProperty("server.unique.id"));
        File blobDir = ServerLayoutService.getInstance().getCodestationBlobDir().toFile();
        File stageDir = ServerLayoutService.getInstance().getCodestationStageDir().toFile();
        BlobStore store = BlobStoreFactory.fromProps(blobDir, getProps(), getSecuredProps());
        PtrStore ptr = new PtrStoreDB(txman, dbOperator, getCodestationPointerFactory());
        BlobManager bm = new BlobManagerImpl(id, store);
        
        ArtifactSetManagerImpl asm = new ArtifactSetManagerImpl(id, ptr, bm);
        asm.setReplicationEnabled(false);
        
        codestationService = CodestationServiceFactory.fromProps(getProps(), asm, bm, stageDir);
        codestationService.start();
        
        BlobManagerLookup.set(bm);
        ArtifactSetManagerLookup.set(asm);
        LegacyStageDirLookup.set(stageDir);
        CodestationServiceLookup.set(codestationService);
        ArtifactsResourceSecurityLookup.set(new ArtifactsResourceSecurityUCD());
        AsmResourceSecurityLookup.set(new AsmResourceSecurityUCD());
        BmResourceSecurityLookup.set(new BmResourceSecurityUCD());

        txman.begin();
        try {
            // The upgrader singleton is first created inside a transaction and committed. Its
            // background work starts separately below.
            CodestationUpgrader.getInstance();
            txman.commit();
        } finally {
            txman.end();
        }
        
        if (startUpgrader) {
            CodestationUpgrader.getInstance().start();
        }

        getLog().info(" done");
    }
    
    /**
     * Sets the value only when System.getProperty(key) is null; an existing JVM property, even an
     * empty one, is kept.
     */
    private void setUnsetConfigProperty(String key, String newValue) {
        String value = System.getProperty(key);
        
        if (value == null) {
            setConfigProperty(key, newValue);
        }
    }

    private void setJMXMonitor() {
        Properties props = getProps();
        String monitoring = props.getProperty("jmx.monitoring.enabled");
        // A missing property means disabled, and any value other than "true" (ignoring case) also
        // disables it.
        jmxMonitor = (monitoring != null && Boolean.parseBoolean(monitoring));
    }

    /**
     * Defaults to 30 and is clamped to at least 30: a value of 10 logs a warning and returns 30,
     * while 60 returns 60. A non-numeric value throws NumberFormatException.
     */
    private int getJMXHAUpdateInverval() {
        int minJMXupdateInterval = 30;
        int jmxHaUpdateInterval = minJMXupdateInterval;
        Properties props = getProps();
        String monitoring = props.getProperty("jmx.monitoring.ha.update.interval");
        if (monitoring != null) {
            jmxHaUpdateInterval = Integer.parseInt(monitoring);
        }
        if (jmxHaUpdateInterval < minJMXupdateInterval) {
            getLog().warn("Cannot have jmx.monitoring.ha.update.interval set less than "
                    + minJMXupdateInterval + ". Setting to " + minJMXupdateInterval);
            jmxHaUpdateInterval = minJMXupdateInterval;
        }
        return jmxHaUpdateInterval;
    }
    
    public static boolean getJMXMonitor() {
        return jmxMonitor;
    }

    private boolean isFrontEndServer() {
        return Boolean.parseBoolean(
                System.getProperty(FRONTEND_SERVER, "false").trim());
    }

    /**
     * JVM system property, trimmed and parsed like frontend mode. When true, the DFE token helper
     * is installed on a backend too.
     */
    private boolean isUserIdAuthSchemeEnabled() {
        return Boolean.parseBoolean(
                System.getProperty("server.userIdAuthScheme.enabled", "false").trim());
    }
    
    /**
     * After ConfigureHikariCP fills in the pool settings, checks whether the JDBC driver supports
     * isValid. If Hikari is the provider and no test query is configured, it opens one direct JDBC
     * connection and calls isValid(1). If that throws or raises AbstractMethodError, a select
     * against ds_dummy is stored as the connection test query instead.
     */
    private void updateHikariConfig() throws GeneralSecurityException, ClassNotFoundException, SQLException {
        SortedProperties props = getProps();
        new ConfigureHikariCP(System.getProperties(), props).configure();
        String providerClass = props.getProperty("hibernate.connection.provider_class");
        String testQuery = props.getProperty("hibernate.hikari.connectionTestQuery");
        boolean hikariEnabled = providerClass.equals("org.hibernate.hikaricp.internal.HikariCPConnectionProvider");
        if (hikariEnabled && testQuery == null) {
            String driverClass = props.getProperty("hibernate.connection.driver_class");
            String url = props.getProperty("hibernate.connection.url");
            String username = props.getProperty("hibernate.connection.username");
            // The stored password is encrypted and is decrypted only for this one test connection.
            String password = 
                    CryptStringUtil.decrypt(getSecuredProps().getProperty("hibernate.connection.password"));
            Class.forName(driverClass);
            // Try-with-resources closes the test connection whether or not isValid succeeds.
            try (Connection connection = DriverManager.getConnection(url, username, password)) {
                connection.isValid(1);
            } 
            catch (Exception | AbstractMethodError e) {
                getLog().debug("JDBC4 not supported, using connection test query.", e);
                setConfigProperty("hibernate.hikari.connectionTestQuery", "select 1 from ds_dummy");
            }
        }
    }

    private void setTransactionIsolationLevel() {
        // Stored as the JDBC constant's numeric value, which for TRANSACTION_READ_COMMITTED is 2.
        setConfigProperty("hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED));
    }

    private String getInternalProxyValue() {
        StringJoiner internalProxyBuilder = new StringJoiner("|");
        internalProxyBuilder.add("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        internalProxyBuilder.add("169\\.254\\.\\d{1,3}\\.\\d{1,3}");
        internalProxyBuilder.add("0:0:0:0:0:0:0:1|::1");
        return internalProxyBuilder.toString();
    }

    /**
     * Returns the configured trusted proxy pattern only if it compiles as a regex. A blank value
     * gives an empty string, and an invalid one is logged and also gives an empty string.
     */
    private String getTrustedProxyValue() {
        String result = "";
        String proxyList = StringUtils.trimToEmpty(getSystemConfiguration().getTrustedProxyIPs());
        if (!proxyList.isEmpty()) {
            try {
                // verify the regex pattern 
                Pattern.compile(proxyList);
                result = proxyList;
            }
            catch (PatternSyntaxException e) {
                getLog().error("Invalid regular expression for trusted proxy pattern: " + proxyList, e);
            }
        }
        return result;
    }
    
    /**
     * Executes {@code operation} if {@code onceVersion} is greater than the once version for {@code onceKey}. The once version
     * for {@code onceKey} will be updated to {@code onceVersion} afterwards.
     * 
     * <p>This is useful if a configuration change should only be made once, but we may need to change another property to
     * disable it again later. If you want to repeat the operation later, just increment {@code onceVersion} to trigger it (and all
     * future operations) to run again.</p>
     */
    private void changeConfigOnce(String onceKey, int onceVersion, Runnable operation) {
        // Calling getClass() on each argument is a null check: a null key or operation throws
        // NullPointerException before anything runs.
        onceKey.getClass();
        operation.getClass();
        
        if (onceVersion < 0) {
            throw new IllegalArgumentException("negative once version");
        }
        
        // Adds the prefix when missing: "remove_hibernate_dialect" is stored as
        // once.remove_hibernate_dialect.
        if (!onceKey.startsWith("once.")) {
            onceKey = "once." + onceKey;
        }
        
        String onceValue = StringUtils.trimToNull(getProps().getProperty(onceKey));
        
        // Runs when the marker is absent, the literal "null", unparseable (read as -1), or lower
        // than onceVersion. A stored 1 with onceVersion 2 runs and stores 2, while a stored 2
        // skips. The version is written only after the operation returns, so a throwing operation
        // runs again next start.
        if (onceValue == null || onceValue.equals("null") || toOnceVersion(onceValue) < onceVersion) {
            operation.run();
            getProps().setProperty(onceKey, String.valueOf(onceVersion));
        }
    }
    
    /**
     * Converts {@code value} to an integer once version, if possible.
     */
    private int toOnceVersion(String value) {
        try {
            // Any non-numeric text becomes -1, which is below every allowed version, so a garbled
            // marker makes the operation run again.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The factory getters below forward to FactoryLookup so each call site gets the current
     * factory.
     */
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private RelayFactory getRelayFactory() {
        return FactoryLookup.getRelayFactory();
    }
    private ServerFactory getServerFactory() {
        return FactoryLookup.getServerFactory();
    }
    
    private WebhookMessageFactory getWebhookMessageFactory() {
        return FactoryLookup.getWebhookMessageFactory();
    }
    
    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    private CodestationPointerFactory getCodestationPointerFactory() {
        return FactoryLookup.getCodestationPointerFactory();
    }
    
    /**
     * The id of the ServerId this server uses for connections and agent log files.
     */
    public String getBrokerId() {
        return getServerId().getId();
    }
    
    /**
     * Each upgrader uses its own HA lock id, so upgraders on different servers that share the
     * database don't run the same upgrade at once.
     */
    private void startBackgroundUpgraders() {
        startComponentSourceConfigPropUpdater();
        startVCCompressedDataUpgrader();
        startProcessRequestParentIdUpgrader();
    }
    
    private void stopBackgroundUpgraders() {
        stopComponentSourceConfigPropUpdater();
        stopVCCompressedDataUpgrader();
        stopProcessRequestParentIdUpgrader();
    }
    
    /**
     * Checks completion inside a transaction and starts the upgrader only if it is unfinished.
     * When it is already done, the field is cleared so shutdown has nothing to stop.
     */
    private void startComponentSourceConfigPropUpdater() {
        HAUpgraderLockingSupport locker = new HAUpgraderLockingSupport(
                UUIDUtil.fromString("f4a690b8-a0c2-4060-9a69-46a97bfaa060"));
        compSourceConfigPropUpgrader = new ComponentSourceConfigPropertyUpgrade(locker, "SourceConfigPropertyUpgrader", false);
        
        boolean startUpgrader = false;
        
        UDTxManagerLookup.get().begin();
        try {
            startUpgrader = !compSourceConfigPropUpgrader.isUpgraderCompleted();
            UDTxManagerLookup.get().commit();
        }
        finally {
            UDTxManagerLookup.get().end();
        }
        
        if (startUpgrader) {
            compSourceConfigPropUpgrader.start();
        }
        else {
            getLog().debug("SourceConfigPropertyUpgrader is already complete.");
            compSourceConfigPropUpgrader = null;
        }
    }
    
    /**
     * Off unless versioned_config.upgrade.enabled is true. When off the field stays null and
     * stopVCCompressedDataUpgrader skips it.
     */
    private void startVCCompressedDataUpgrader() {
        if (Boolean.parseBoolean(getProps().getProperty("versioned_config.upgrade.enabled", "false"))) {
            HAUpgraderLockingSupport locker = new HAUpgraderLockingSupport(
                    UUIDUtil.fromString(UPGRADE_VC_COMPRESSED_DATA_LOCK_ID));
            vcCompressedDataUpgrader = new VCCompressionUpgrader(locker);
            vcCompressedDataUpgrader.start();
        }
    }
    
    /**
     * Always started on a backend, under the fixed process-request-parents lock id.
     */
    private void startProcessRequestParentIdUpgrader() {
        HAUpgraderLockingSupport locker = new HAUpgraderLockingSupport(
                UUIDUtil.fromString(UPGRADE_PROCESS_REQUEST_PARENTS_LOCK_ID));
        processRequestParentIdUpgrader = new ProcessRequestParentIdUpgrader(locker);
        processRequestParentIdUpgrader.start();
    }
    
    /**
     * Same stop pattern as the other upgraders: ask to stop, wait with awaitShutdown(10000), and
     * restore the interrupt flag if interrupted.
     */
    private void stopComponentSourceConfigPropUpdater() {
        if (compSourceConfigPropUpgrader != null) {
            compSourceConfigPropUpgrader.stop();
            
            try {
                compSourceConfigPropUpgrader.awaitShutdown(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void stopVCCompressedDataUpgrader() {
        if (vcCompressedDataUpgrader != null) {
            vcCompressedDataUpgrader.stop();
            
            try {
                vcCompressedDataUpgrader.awaitShutdown(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    private void stopProcessRequestParentIdUpgrader() {
        if (processRequestParentIdUpgrader != null) {
            processRequestParentIdUpgrader.stop();
            
            try {
                processRequestParentIdUpgrader.awaitShutdown(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Supplies JNDI LDAP connection pool defaults only for keys the props lack: timeout 60000,
     * protocols "plain ssl", authentication "none simple". Values that are already set are left as
     * they are.
     */
    private void configureLdapPooling() {
        SortedProperties props = getProps();
        String timeout = props.getProperty("com.sun.jndi.ldap.connect.pool.timeout");
        if (timeout == null) {
            timeout = "60000";
            setConfigProperty("com.sun.jndi.ldap.connect.pool.timeout", timeout);
        }
        
        String protocol = props.getProperty("com.sun.jndi.ldap.connect.pool.protocol");
        if (protocol == null) {
            protocol = "plain ssl";
            setConfigProperty("com.sun.jndi.ldap.connect.pool.protocol", protocol);
        }
        String authentication = props.getProperty("com.sun.jndi.ldap.connect.pool.authentication");
        if (authentication == null) {
            	authentication = "none simple";
            setConfigProperty("com.sun.jndi.ldap.connect.pool.authentication", authentication);
        }
    }
    
    /**
     * Restarts an existing cleanup service. On a frontend none was created, so the call does
     * nothing.
     */
    public void startDeleteExpiredAuthTokensService() {
        if (deleteExpiredAuthTokensService != null) {
            deleteExpiredAuthTokensService.start();
        }
    }
    
    public void startDeleteExpiredNonceService() {
        if (deleteExpiredNonceService != null) {
            deleteExpiredNonceService.start();
        }
    }
    
    /**
     * Restarts the asynchronous event service only if one was created, so it does nothing on a
     * frontend.
     */
    public void startAsyncEventService() {
        if (asyncEventService != null) {
            asyncEventService.start();
        }
    }
    
    public void startAuditFactory() {
        getAuditFactory().start();
    }
    
    /**
     * Waits for the repository from the last startVC call, so startVC must have run first.
     */
    public void stopVC() {
        repository.awaitShutdown();
    }

    /**
     * All three stamps must be equal. If install and appdata match but the database differs,
     * startup fails with all three values in the message.
     */
    public void checkVersionStamps() {
        String installVersion = InstalledVersion.getInstance().getVersion();
        String appdataVersion = InstalledVersion.getInstance().getAppdataVersion();
        String dbStamp = FactoryLookup.getServerVersionRecordFactory().getStamp();

        if (!installVersion.equals(appdataVersion) || !appdataVersion.equals(dbStamp)) {
            throw new RuntimeException(
                    "Failed to start - All UCD component stamp versions must equal.\n"
                            + "Install Version: " + installVersion + "\n"
                            + "AppData Version: " + appdataVersion + "\n"
                            + "Database Version: " + dbStamp);
        }
        
        getLog().info("Version check passed.");
    }

    /**
     * Used on frontends. It inherits reading from WorkflowRuntime, but every method that would
     * create, start, continue, pause, resume, cancel or listen to a workflow throws
     * UnsupportedOperationException, and clone throws CloneNotSupportedException. Being a
     * non-static inner class, it holds a reference to the enclosing server.
     */
    private class ReadOnlyWorkflowRuntime extends WorkflowRuntime {
        
        public ReadOnlyWorkflowRuntime(WorkflowRuntimeStore persistenceService,
                ActivityGraphStore activityGraphPersistenceService,
                int threadCount) {
            super(persistenceService, activityGraphPersistenceService, threadCount);
        }
        
        @Override
        public Future<?> addWorkflowEventListener(UUID id,
                WorkflowEventListener listener) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<?> cancelWorkflow(UUID id) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<?> forceCancelWorkflow(UUID id, Runnable preForceCancelWork) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        protected Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }
        
        @Override
        public Future<?> continueWorkflow(Continuation cont) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<?> continueWorkflow(Continuation cont, Object argument) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<WorkflowMetadata> createWorkflow(ActivityGraph graph,
                Properties props) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<WorkflowMetadata> createWorkflow(ActivityGraph graph, 
                Properties props, Map<String, Serializable> runtimeData) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<?> pauseWorkflow(UUID id) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<?> resumeWorkflow(UUID id) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public Future<?> startWorkflow(UUID id) {
            throw new UnsupportedOperationException();
        }
    }
}
