/*
 * Holds process-wide settings for the property subsystem in one eagerly created singleton whose
 * event sender, repository and sheet lookup start null and are filled in through setters. The
 * static methods register the three version-control helpers with a given registry and install
 * standard factories into the three factory registries. AbstractPropertyFactory reads the
 * repository from this singleton whenever it opens a version-control session, so setRepository
 * must run before any restore call.
 */
package com.torrotix.air.property;

import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupVCHelper;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.VCHelperRegistry;

public class PropertyConfiguration {
    /**
     * Created when the class loads, and the private constructor means it is the only instance.
     */
    private static PropertyConfiguration instance = new PropertyConfiguration();
    
    public static PropertyConfiguration getInstance() {
        return instance;
    }
    
    /**
     * Registers one helper each for sheets, sheet definitions and sheet groups; calling it twice
     * hands the same registry a second set of helpers.
     */
    public static void configureVCHelperRegistry(VCHelperRegistry registry) {
        registry.registerHelper(new PropSheetVCHelper());
        registry.registerHelper(new PropSheetDefVCHelper());
        registry.registerHelper(new PropSheetGroupVCHelper());
    }
    
    /**
     * Replaces whatever factory each of the three global registries held with a new standard one.
     */
    public static void configureStandardFactories() {
        PropSheetFactoryRegistry.getInstance().setFactory(new PropSheetFactory());
        PropSheetDefFactoryRegistry.getInstance().setFactory(new PropSheetDefFactory());
        PropSheetGroupFactoryRegistry.getInstance().setFactory(new PropSheetGroupFactory());
    }
    
    /**
     * None of these fields is synchronized or volatile, so setup is expected to finish before
     * other threads read them.
     */
    private EventSender eventSender;
    private Repository repository;
    private PropSheetLookup propSheetLookup;
    
    private PropertyConfiguration() {
    }
    
    public Repository getRepository() {
        return repository;
    }
    
    public void setRepository(Repository repository) {
        this.repository = repository;
    }
    
    public EventSender getEventSender() {
        return eventSender;
    }
    
    public void setEventSender(EventSender eventSender) {
        this.eventSender = eventSender;
    }
    
    public PropSheetLookup getPropSheetLookup() {
        return propSheetLookup;
    }
    
    public void setPropSheetLookup(PropSheetLookup propSheetLookup) {
        this.propSheetLookup = propSheetLookup;
    }
}
