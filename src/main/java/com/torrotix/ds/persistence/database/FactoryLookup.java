/*
 * Gives the rest of the server one static entry point for reaching persistence and service
 * factories by forwarding each call to a single FactoryProvider held in a static field. A static
 * initializer installs FactoryProviderImpl when the class is first initialized. Every static
 * getter then reads that field at call time and returns whatever the matching provider method
 * returns, with no caching, checks or wrapping. The provider reference is the only shared state,
 * so replacing it changes the result of every later getter call. Callers need no particular call
 * order, because class initialization guarantees the field is set before any getter body runs.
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
 * Declared abstract with no abstract methods and no constructors of its own, so it only holds
 * static members and is never instantiated directly. Static methods cannot be overridden, only
 * hidden. A subclass that redeclares one of these getters therefore does not change what callers
 * of FactoryLookup.getX receive; their results change only when the provider field is replaced.
 */
public abstract class FactoryLookup {

    /**
     * The one piece of shared state behind every getter. It is protected and not final, so code in
     * this package or in a subclass may assign another FactoryProvider. Because each getter reads
     * the field on every call, the new provider is used from the next call on. If the field were
     * set to null, every getter except getFactoryProvider would throw NullPointerException when it
     * dereferences it.
     */
    protected static FactoryProvider factoryProvider;
    
    static {
        // Runs once, during class initialization, which the JVM starts on the first call to any
        // static getter here or the first access to the field, so no getter can see the field
        // unset. FactoryProviderImpl is built with new and stored in a FactoryProvider field, so
        // it is a concrete subtype that must implement every provider method the getters call. If
        // its constructor throws, initialization fails with ExceptionInInitializerError, and later
        // uses of this class fail with NoClassDefFoundError. Any reassignment of the field
        // therefore happens after this default instance has already been built.
        factoryProvider = new FactoryProviderImpl();
    }
    
    /**
     * Returns the current provider reference itself, so a caller that keeps it goes on using that
     * object even if the field is later reassigned. The static getters below, by contrast, always
     * go through whatever the field holds at the moment of the call.
     */
    public static FactoryProvider getFactoryProvider() {
        return factoryProvider;
    }
    
    /**
     * Like every getter below, this reads the field and forwards to the provider method with the
     * same return type, returning its result unchanged, null included. Nothing is cached here, so
     * the provider alone decides whether repeated calls yield the same factory instance.
     */
    public static DeployConfigFactory getDeployConfigFactory() {
        return factoryProvider.getDeployConfigFactory();
    }
    
    public static UDHttpClientFactory getUDHttpClientFactory() {
        return factoryProvider.getUDHttpClientFactory();
    }
    
    public static ApplicationProcessFactory getApplicationProcessFactory() {
        return factoryProvider.getApplicationProcessFactory();
    }
    
    public static VersionFactory getVersionFactory() {
        return factoryProvider.getVersionFactory();
    }
    
    public static DeployRuntimeFactory getDeployRuntimeFactory() {
        return factoryProvider.getDeployRuntimeFactory();
    }
    
    public static TagFactory getTagFactory() {
        return factoryProvider.getTagFactory();
    }
    
    public static ResourceFactory getResourceFactory() {
        return factoryProvider.getResourceFactory();
    }
    
    public static CalendarFactory getCalendarFactory() {
        return factoryProvider.getCalendarFactory();
    }
    
    public static AgentFactory getAgentFactory() {
        return factoryProvider.getAgentFactory();
    }
    
    public static ServerFactory getServerFactory() {
        return factoryProvider.getServerFactory();
    }
    
    public static AgentPoolFactory getAgentPoolFactory() {
        return factoryProvider.getAgentPoolFactory();
    }
    
    public static RelayFactory getRelayFactory() {
        return factoryProvider.getRelayFactory();
    }
    
    public static EnvironmentFactory getEnvironmentFactory() {
        return factoryProvider.getEnvironmentFactory();
    }
    
    public static EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return factoryProvider.getEnvironmentTemplateFactory();
    }
    
    public static DeploymentTriggerFactory getDeploymentTriggerFactory() {
        return factoryProvider.getDeploymentTriggerFactory();
    }
    
    public static VirtualResourceFactory getVirtualResourceFactory() {
        return factoryProvider.getVirtualResourceFactory();
    }
    
    public static CopiedActivityFactory getCopiedActivityFactory() {
        return factoryProvider.getCopiedActivityFactory();
    }
    
    public static AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return factoryProvider.getAgentRequestRecordFactory();
    }
    
    public static ApplicationFactory getApplicationFactory() {
        return factoryProvider.getApplicationFactory();
    }
    
    public static ProcessFactory getProcessFactory() {
        return factoryProvider.getProcessFactory();
    }
    
    /**
     * The public name here leaves out the word Process, but the call goes to
     * getExternalApprovalProcessFactory on the provider. A text search for either name therefore
     * finds only one side of this pair.
     */
    public static ExternalApprovalProcessFactory getExternalApprovalFactory() {
        return factoryProvider.getExternalApprovalProcessFactory();
    }

    /**
     * Uses the same plain forwarding even though the returned type comes from
     * com.torrotix.air.inventory rather than the com.torrotix.ds packages. The getters are
     * grouped only by being reached through the one provider field, not by the package their types
     * live in.
     */
    public static DeployInventoryFactory getDeployInventoryFactory() {
    	return factoryProvider.getDeployInventoryFactory();
    }

    public static DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return factoryProvider.getDiscoveryExecutionRecordFactory();
    }

    public static ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return factoryProvider.getExternalEnvironmentFactory();
    }

    public static PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return factoryProvider.getPatternIntegrationProviderFactory();
    }

    public static ComponentProcessFactory getComponentProcessFactory() {
        return factoryProvider.getComponentProcessFactory();
    }

    public static ComponentFactory getComponentFactory() {
        return factoryProvider.getComponentFactory();
    }

    public static StatusFactory getStatusFactory() {
        return factoryProvider.getStatusFactory();
    }

    public static ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return factoryProvider.getApplicationProcessRequestFactory();
    }
    
    public static ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return factoryProvider.getComponentProcessRequestFactory();
    }
    
    /**
     * ApplicationProcessRequestFactory, ComponentProcessRequestFactory, ProcessRequestFactory and
     * DeploymentRequestFactory are each fetched through their own provider method. This class
     * neither relates them nor derives one from another, so any link between the returned objects
     * comes from the provider.
     */
    public static ProcessRequestFactory getProcessRequestFactory() {
        return factoryProvider.getProcessRequestFactory();
    }

    public static DeploymentRequestFactory getDeploymentRequestFactory() {
        return factoryProvider.getDeploymentRequestFactory();
    }

    public static SnapshotFactory getSnapshotFactory() {
    		return factoryProvider.getSnapshotFactory();
    }
           
    public static HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        return factoryProvider.getHistoryCleanupRecordFactory();
    }
    
    public static ComponentTemplateFactory getComponentTemplateFactory() {
        return factoryProvider.getComponentTemplateFactory();
    }
    
    public static ApplicationTemplateFactory getApplicationTemplateFactory() {
        return factoryProvider.getApplicationTemplateFactory();
    }
    
    public static ApprovalProcessFactory getApprovalProcessFactory() {
    		return factoryProvider.getApprovalProcessFactory();
    }
    public static ReportFactory getReportFactory() {
        return factoryProvider.getReportFactory();
    }
    public static PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        return factoryProvider.getPatternApplicationProcessFactory();
    }
    
    public static ConfigTemplateFactory getConfigTemplateFactory() {
        return factoryProvider.getConfigTemplateFactory();
    }
    
    public static PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return factoryProvider.getPostProcessingScriptFactory();
    }
    
    public static WorkflowFactory getWorkflowFactory() {
        return factoryProvider.getWorkflowFactory();
    }
    
    public static TaskFactory getTaskFactory() {
        return factoryProvider.getTaskFactory();
    }

    public static DiagnosticFactory getDiagnosticFactory() {
        return factoryProvider.getDiagnosticFactory();
    }
    
    public static StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return factoryProvider.getStackExecutionRecordFactory();
    }

    public static SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return factoryProvider.getSourceConfigExecutionRecordFactory();
    }

    public static LockRequestFactory getLockRequestFactory() {
        return factoryProvider.getLockRequestFactory();
    }
    
    public static ApprovalTaskFactory getApprovalTaskFactory() {
        return factoryProvider.getApprovalTaskFactory();
    }
    
    public static TaskResponseTokenFactory getTaskResponseTokenFactory() {
        return factoryProvider.getTaskResponseTokenFactory();
    }
    
    public static FileFactory getFileFactory() {
        return factoryProvider.getFileFactory();
    }
    
    public static AutomationPluginFactory getAutomationPluginFactory() {
        return factoryProvider.getAutomationPluginFactory();
    }
    
    public static ResterFactory getResterFactory() {
        return factoryProvider.getResterFactory();
    }
    
    public static DigestFactory getDigestFactory() {
        return factoryProvider.getDigestFactory();
    }
    
    public static PluginXmlParserFactory getPluginXmlParserFactory() {
        return factoryProvider.getPluginXmlParserFactory();
    }

    public static VCDOMFactory getVCDOMFactory() {
        return factoryProvider.getVCDOMFactory();
    }
    
    public static PluginDOMFactory getPluginDOMFactory() {
        return factoryProvider.getPluginDOMFactory();
    }
    
    public static SshFactory getSshFactory() {
        return factoryProvider.getSshFactory();
    }

    public static TransientResourceFactory getTransientResourceFactory() {
        return factoryProvider.getTransientResourceFactory();
    }

    public static AgentMonitorFactory getAgentMonitorFactory() {
        return factoryProvider.getAgentMonitorFactory();
    }

    public static ApplicationMonitorFactory getApplicationMonitorFactory() {
        return factoryProvider.getApplicationMonitorFactory();
    }

    public static ComponentMonitorFactory getComponentMonitorFactory() {
        return factoryProvider.getComponentMonitorFactory();
    }

    public static ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory() {
        return factoryProvider.getComponentSummaryMonitorFactory();
    }

    public static SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return factoryProvider.getSourceConfigPluginFactory();
    }

    public static SystemPropertyFactory getSystemPropertyFactory() {
        return factoryProvider.getSystemPropertyFactory();
    }

    public static SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return factoryProvider.getSshAgentInstallPropertiesFactory();
    }
    
    public static UCReleaseFactory getUCReleaseFactory() {
        return factoryProvider.getUCReleaseFactory();
    }

    public static RecentReportRecordFactory getRecentReportRecordFactory() {
        return factoryProvider.getRecentReportRecordFactory();
    }

    public static LockableFactory getLockableFactory() {
        return factoryProvider.getLockableFactory();
    }

    public static PropertyContextFactory getPropertyContextFactory() {
        return factoryProvider.getPropertyContextFactory();
    }
    
    public static NotificationFactory getNotificationFactory() {
        return factoryProvider.getNotificationFactory();
    }

    public static ResourceTemplateFactory getResourceTemplateFactory() {
        return factoryProvider.getResourceTemplateFactory();
    }

    public static AuditFactory getAuditFactory() {
        return factoryProvider.getAuditFactory();
    }

    /**
     * From here the getters mix factories from the com.torrotix.security.persistence package in
     * with those from com.torrotix.ds. All of them come from the same provider field, so
     * replacing the provider swaps the security factories and the deployment factories together,
     * never one group alone.
     */
    public static TeamFactory getTeamFactory() {
        return factoryProvider.getTeamFactory();
    }

    public static UserFactory getUserFactory() {
        return factoryProvider.getUserFactory();
    }

    public static AuthTokenFactory getAuthTokenFactory() {
        return factoryProvider.getAuthTokenFactory();
    }

    public static AgentUsageFactory getAgentUsageFactory() {
        return factoryProvider.getAgentUsageFactory();
    }
    
    public static AgentCommandFactory getAgentCommandFactory() {
        return factoryProvider.getAgentCommandFactory();
    }

    public static AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return factoryProvider.getAuthTokenRestrictionFactory();
    }
    
    public static ServerVersionRecordFactory getServerVersionRecordFactory() {
        return factoryProvider.getServerVersionRecordFactory();
    }
    
    /**
     * The return type is the imported com.torrotix.ds.util.thread.ThreadFactory, not
     * java.util.concurrent.ThreadFactory, because the explicit single-type import binds that
     * simple name for this whole file. Importing the java.util.concurrent type by its simple name
     * as well would not compile; it would have to be written fully qualified.
     */
    public static ThreadFactory getThreadFactory() {
        return factoryProvider.getThreadFactory();
    }
    
    public static ApprovalFactory getApprovalFactory() {
        return factoryProvider.getApprovalFactory();
    }
    
    public static ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return factoryProvider.getComponentProcessPromotionFactory();
    }

    public static ProcessLockFactory getProcessLockFactory() {
        return factoryProvider.getProcessLockFactory();
    }

    public static AgentConfigurationTemplateFactory getAgentConfigurationTemplateFactory() {
        return factoryProvider.getAgentConfigurationTemplateFactory();
    }

    public static CodestationPointerFactory getCodestationPointerFactory() {
        return factoryProvider.getCodestationPointerFactory();
    }
    
    public static JavaPackageFactory getJavaPackageFactory() {
        return factoryProvider.getJavaPackageFactory();
    }
    
    public static ActionFactory getActionFactory() {
    		return factoryProvider.getActionFactory();
    }
    public static AuthenticationRealmFactory getAuthenticationRealmFactory() {
    		return factoryProvider.getAuthenticationRealmFactory();
    }
    public static AuthorizationRealmFactory getAuthorizationRealmFactory() {
    		return factoryProvider.getAuthorizationRealmFactory();
    }
    
    public static EventFactory getEventFactory() {
        return factoryProvider.getEventFactory();
    }
    
    public static GroupFactory getGroupFactory() {
        return factoryProvider.getGroupFactory();
    }
    
    public static GroupMapperFactory getGroupMapperFactory() {
        return factoryProvider.getGroupMapperFactory();
    }
    public static SecurityResourceFactory getSecurityResourceFactory() {
		return factoryProvider.getSecurityResourceFactory();
	}
    public static ResourceRoleFactory getResourceRoleFactory() {
		return factoryProvider.getResourceRoleFactory();
	}
    public static ResourceTypeFactory getResourceTypeFactory() {
		return factoryProvider.getResourceTypeFactory();
	}
    public static RoleFactory getRoleFactory() {
		return factoryProvider.getRoleFactory();
	}
    public static UserTeamMappingsFactory getUserTeamMappingsFactory() {
		return factoryProvider.getUserTeamMappingsFactory();
	}
    public static UserGroupTeamMappingsFactory getUserGroupTeamMappingsFactory() {
		return factoryProvider.getUserGroupTeamMappingsFactory();
	}
    /**
     * The provider method called here is getResourceForTeamMappingsFactory, whose name differs
     * from this wrapper's. When renaming either side, check the call by its actual text rather
     * than relying on the getX-to-getX pattern the other wrappers follow.
     */
    public static ResourceTeamMappingsFactory getResourceTeamMappingsFactory() {
		return factoryProvider.getResourceForTeamMappingsFactory();
	}

	public static BufferedExecutionContextFactory getBufferedExecutionContextFactory() {
        return factoryProvider.getBufferedExecutionContextFactory();
	}

	public static AuthNonceFactory getAuthNonceFactory() {
		return factoryProvider.getAuthNonceFactory();
	}
	
	public static WebhookTemplateFactory getWebhookTemplateFactory() {
        return factoryProvider.getWebhookTemplateFactory();
	}
	
	public static WebhookMessageFactory getWebhookMessageFactory() {
        return factoryProvider.getWebhookMessageFactory();
	}
	
	public static ProcessWebhookFactory getProcessWebhookFactory() {
        return factoryProvider.getProcessWebhookFactory();
	}
	
	public static ApplicationWebhookFactory getApplicationWebhookFactory() {
        return factoryProvider.getApplicationWebhookFactory();
	}

	/**
	 * Secret-store and Vault factories pass through with the same plain forwarding as every other
	 * getter. This class adds no access check, logging or exception handling, so any unchecked
	 * exception thrown by the provider method reaches the caller unchanged. Since none of these
	 * wrappers declares a checked exception, the provider methods they call cannot declare one
	 * either.
	 */
	public static SecretStoreFactory getSecretStoreFactory() {
		return factoryProvider.getSecretStoreFactory();
	}

	public static VaultAppRoleFactory getVaultAppRoleFactory() {
		return factoryProvider.getVaultAppRoleFactory();
	}

	public static LoggingConfigFactory getLoggingConfigFactory() {
		return factoryProvider.getLoggingConfigFactory();
	}
	
	public static PipelineFactory getPipelineFactory() {
		return factoryProvider.getPipelineFactory();
	}

    public static ZInventoryFactory getZInventoryFactory() {
        return factoryProvider.getZInventoryFactory();
    }
    
	/**
	 * The getters follow no enforced order, so a new one can go anywhere in the class. Adding one
	 * needs a matching method on FactoryProvider, and because FactoryProviderImpl is instantiated
	 * directly, also a matching implementation there, or the build fails.
	 */
	public static ServerKeystoreFactory getServerKeystoreFactory() {
		return factoryProvider.getServerKeystoreFactory();
	}
}
