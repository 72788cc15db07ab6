/*
 * JPA entity stored in ds_plugin_usage_metadata that records one plugin command used by a process:
 * the command, the process's id, name and type, and optionally the component or component template
 * it belongs to. It extends RecordMetadata and ties each row to its PersistentRecord through the
 * superclass constructor. Fields have only getters, so their values stay as the constructor set
 * them.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_plugin_usage_metadata")
public class ProcessPluginUsageMetadata extends RecordMetadata {
    private static final long serialVersionUID = 1L;

    @NotNull
    @ManyToOne
    @JoinColumn(name="command_id")
    Command command;

    @ManyToOne
    @JoinColumn(name = "component_id")
    Component component;

    /**
     * Stored through Hibernate's uuid-char type, so the column holds the UUID's text form rather
     * than binary.
     */
    @Type(type="uuid-char")
    @Column(name = "component_template_id")
    UUID componentTemplateId;

    @Column(name = "component_template_name")
    String componentTemplateName;

    @NotNull
    @Column(name = "process_name")
    String processName;

    @NotNull
    @Type(type="uuid-char")
    @Column(name = "process_id")
    UUID processId;

    @NotNull
    @Column(name = "process_type")
    String type;

    /**
     * No-argument constructor that JPA uses to create rows when loading them; it is protected so
     * that application code goes through the full constructor.
     */
    protected ProcessPluginUsageMetadata() {
    }

    /**
     * The template name comes before the template id here, the reverse of the field order; because
     * one is a String and the other a UUID, swapping them does not compile.
     */
    public ProcessPluginUsageMetadata(PersistentRecord record, Command command, Component component, String componentTemplateName, UUID componentTemplateId, String processName, UUID processId, String type) {
        super(record);

        this.command = command;
        this.processName = processName;
        this.processId = processId;
        this.component = component;
        this.componentTemplateId = componentTemplateId;
        this.componentTemplateName = componentTemplateName;
        this.type = type;
    }

    /**
     * Returns the record field inherited from RecordMetadata, which super(record) set.
     */
    public PersistentRecord getRecord() {
        return record;
    }

    public Command getCommand() {
        return command;
    }

    public Component getComponent() {
        return component;
    }

    public UUID getProcessId() {
        return processId;
    }

    public String getProcessName() {
        return processName;
    }

    public UUID getComponentTemplateId() {
        return componentTemplateId;
    }

    public String getComponentTemplateName() {
        return componentTemplateName;
    }

    public String getProcessType() {
        return type;
    }
}
