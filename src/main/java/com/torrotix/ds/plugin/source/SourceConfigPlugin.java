/*
 * Hibernate entity for a stored source-config plugin, with a unique pair of plugin id and version.
 * Besides the plugin data it owns two property sheet definitions, one for component properties and
 * one for import properties. Both cascade every operation from the plugin and their join columns
 * are never changed on update. The loader names them and fills them with property definitions.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.plugin.Plugin;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

/**
 * This class represents a source config plugin stored in the server database.
 */
@Entity
@Table(name = "pl_source_config_plugin",
    uniqueConstraints = { @UniqueConstraint(columnNames = { "plugin_id", "plugin_version" }) } )
public class SourceConfigPlugin extends Plugin {
    private static final long serialVersionUID = 1L;

    /*
     * The property sheet def for the component properties.
     */
    @ManyToOne
    @Cascade({CascadeType.ALL})
    @JoinColumn(name = "comp_prop_sheet_id", updatable = false)
    private PropSheetDef componentPropSheet;

    /*
     * The property sheet def for the import properties.
     */
    @ManyToOne
    @Cascade({CascadeType.ALL})
    @JoinColumn(name = "import_prop_sheet_id", updatable = false)
    private PropSheetDef importPropSheet;

    // Only for Hibernate, do not use
    protected SourceConfigPlugin() {
    }

    /**
     * Create a plugin given the plugin id and version
     */
    public SourceConfigPlugin(String pluginId, Long pluginVersion) {
        super(pluginId, pluginVersion);
        // Both sheets are created here so the name setters and getters below never see null on a
        // new plugin; the no-argument constructor leaves them for Hibernate to fill.
        this.componentPropSheet = PropSheetDef.create();
        this.importPropSheet = PropSheetDef.create();
    }

    // Assumes the sheet exists, which holds after either constructor once Hibernate has loaded the
    // entity.
    public void setComponentPropSheetName(String name) {
        this.componentPropSheet.setName(name);
    }

    public void setImportPropSheetName(String name) {
        this.importPropSheet.setName(name);
    }

    public PropSheetDef getComponentPropSheetDef() {
        return componentPropSheet;
    }

    public PropSheetDef getImportPropSheetDef() {
        return importPropSheet;
    }
}
