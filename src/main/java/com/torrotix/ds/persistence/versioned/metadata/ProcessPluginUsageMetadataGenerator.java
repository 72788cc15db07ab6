/*
 * Builds one metadata row for each plugin command that a process uses, so that the
 * ProcessPluginUsageMetadata table can show which commands each process depends on. The public
 * generateMetadata picks a type label from the process's runtime class. It then hands off to the
 * private overload. That overload can first delete the process's existing usage rows through the
 * process factory. It then collects the command ids from the process's activity graph and resolves
 * each one through the automation plugin factory. Commands that cannot be resolved are logged and
 * skipped, so one missing command does not block rows for the others.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Generates metadata for ProcessPluginUsage
 *
 */
public class ProcessPluginUsageMetadataGenerator implements PreStartRecordMetadataGenerator {

    /**
     * These labels are stored on every row, and getMetadata compares the type against
     * COMPONENT_TYPE to decide whether to fill in the component and template fields.
     */
    private static final String COMPONENT_TYPE = "COMPONENT";
    private static final String GENERIC_TYPE = "GENERIC";
    private static final String EXTERNAL_APPROVAL_TYPE = "EXTERNAL_APPROVAL";
    
    private static final Logger log = Logger.getLogger(ProcessPluginUsageMetadataGenerator.class);
    
    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#generateMetadata(com.torrotix.air.vc.PersistentRecord,
     * com.torrotix.air.vc.Persistent)
     */
    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        // Passes skipMetadataRemoval as false, so the process's old usage rows are always deleted
        // before new rows are built.
        return generateMetadata(record, p, false);
    }
    
    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p,
            boolean skipMetadataRemoval) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();
        
        // The specific types are checked before SecuredPersistentProcess, so an object that
        // matches several of them gets the COMPONENT or EXTERNAL_APPROVAL label, not GENERIC. Any
        // other object returns the empty set created above.
        if (p instanceof ComponentProcess) {
            ComponentProcess componentProcess = (ComponentProcess) p;
            result = generateMetadata(record, componentProcess, COMPONENT_TYPE, skipMetadataRemoval);
        }
        else if (p instanceof ExternalApprovalProcess) {
            ExternalApprovalProcess process = (ExternalApprovalProcess) p;
            result = generateMetadata(record, process, EXTERNAL_APPROVAL_TYPE, skipMetadataRemoval);
        }
        else if (p instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess process = (SecuredPersistentProcess) p;
            result = generateMetadata(record, process, GENERIC_TYPE, skipMetadataRemoval);
        }
        
        return result;
    }   
    
    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getFilters()
     */
    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();
        
        // In SQL LIKE each underscore matches exactly one character, so the 8-4-4-4-12 runs match
        // the 36-character UUID form, and the pattern matches only components/<id>/processes/<id>
        // at exactly that depth.
        result.add(new GeneratorFilter(GeneratorFilterField.PATH, GeneratorFilterComparison.LIKE, 
                "components/________-____-____-____-____________/" +
                "processes/________-____-____-____-____________"));
        
        result.add(new GeneratorFilter(GeneratorFilterField.PATH, GeneratorFilterComparison.LIKE, 
                "componentTemplates/________-____-____-____-____________/" + 
                "processes/________-____-____-____-____________"));
        
        // Covers generic processes stored directly under processes/<id>.
        result.add(new GeneratorFilter(GeneratorFilterField.PATH, GeneratorFilterComparison.LIKE, 
                "processes/________-____-____-____-____________"));
        return result;
    }
    
    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorDisplayName()
     */
    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Process Plugin Usage Metadata Generator");
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorVersion()
     */
    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    @Override
    public String getMetadataTableName() {
        return "ProcessPluginUsageMetadata";
    }
    
    /**
     * Without skipping, rows keyed by this process id are cleared first, and a process marked
     * deleted gets no new rows, so its usage vanishes. With skipMetadataRemoval true, nothing is
     * deleted and rows are built even when the process is marked deleted.
     */
    private Set<RecordMetadata> generateMetadata(PersistentRecord record, PersistentProcess process,
            String type, boolean skipMetadataRemoval) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();
        
        if (!skipMetadataRemoval) {
            getProcessFactory().deleteUnwantedPluginProcessUsageMetadata(process.getId());
            if (!process.getPersistenceData().isDeleted()) {
                result = getMetadata(record, process, type);
            }
        }
        else {
            result = getMetadata(record, process, type);
        }

        return result;
    }

    /**
     * Returns one row per resolvable command, or an empty set when the process has no plugin steps
     * or its component cannot be loaded.
     */
    private Set<RecordMetadata> getMetadata(PersistentRecord record,
            PersistentProcess process, String type) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();
        Set<UUID> commandIds = getCommandIds(process);
        Component component = null;
        String componentTemplateName = null;
        UUID componentTemplateId = null;
        // Only component processes carry a component and template; external approval and generic
        // processes pass nulls for all three.
        if (type.equals(COMPONENT_TYPE)) {
            ComponentProcess componentProcess = (ComponentProcess) process;
            try {
                component = componentProcess.getComponent();
            }
            catch (IllegalArgumentException e) {
                // A component that cannot be loaded drops the whole process, returning no rows
                // rather than rows with a null component.
                return result;
            }
            ComponentTemplate template = componentProcess.getComponentTemplate();
            // A component process with no template leaves the template name and id null on every
            // row.
            if (template != null) {
                componentTemplateName = template.getName();
                componentTemplateId = template.getId();
            }
        }

        // The ids are a set, so a command used by several steps yields one row; three steps using
        // two distinct commands give two rows.
        for (UUID commandId : commandIds) {
            Command command = getAutomationPluginFactory().
                    getCommandForId(commandId);
            if (command != null) {
                String name = process.getName();
                RecordMetadata metadata = new ProcessPluginUsageMetadata(record, command,
                        component, componentTemplateName, componentTemplateId, name, process.getId(),
                        type);
                result.add(metadata);
            }
            else {
                // The log message includes the process version to help trace which saved version
                // refers to the missing command.
                log.warn("command with id " + commandId.toString() + " is " +
                        "missing for process: " + process.getName() + " (" +
                        process.getId() + " at version " +
                        process.getPersistenceData().getRelativeVersion() + ")");
            }
        }
        return result;
    }
    
    private Set<UUID> getCommandIds(PersistentProcess process) {
        Set<UUID> result = new HashSet<UUID>();
        
        // The cast requires the activity graph to be a VersionedActivityGraph; any other graph
        // type throws ClassCastException here.
        VersionedActivityGraph graph = (VersionedActivityGraph) process.getActivityGraph();
        Activity rootActivity = graph.getRootActivity();

        // A process with no root activity has no steps, so the id set stays empty and getMetadata
        // produces no rows.
        if (rootActivity != null) {
            for (PluginCommandActivity pluginChild :
                    rootActivity.getDescendantsWithClass(PluginCommandActivity.class)) {
                // Every PluginCommandActivity below the root counts, however deeply it is nested.
                UUID commandId = pluginChild.getPluginCommandId();
                result.add(commandId);
            }
        }
        
        return result;
    }

    /**
     * Factories are looked up on each call instead of being cached in fields, so getMetadata
     * repeats this lookup for every command id.
     */
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.PROCESS_PLUGIN_USAGE_META_LOCK;
    }
}
