/*
 * Shared lookups of the listeners that apply property definition changes to property sheets:
 * the sheet definition an event names (through its handle when versioned, else its id), the
 * sheets that depend on that definition, and whether a dependent sheet's own definition overrides
 * the property so the change must not touch it.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.vc.Handle;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AbstractPropDefEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(AbstractPropDefEventListener.class);

    /**
     * @return the sheet definition the event is about, or null if it no longer exists
     */
    protected PropSheetDef getPropSheetDef(AbstractPropDefEvent event) {
        PropSheetDef result = null;
        Handle handle = event.getPropSheetDefHandle();
        if (handle != null) {
            result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandleNoSecurity(handle);
        }
        else {
            UUID id = event.getPropSheetDefId();
            if (id != null) {
                result = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(id);
            }
        }
        return result;
    }

    /**
     * @return the sheets that depend on the event's sheet definition, directly or through
     *         templates; empty if the definition no longer exists
     */
    protected Set<PropSheet> getAffectedPropSheets(AbstractPropDefEvent event) {
        Set<PropSheet> result = new LinkedHashSet<PropSheet>();
        PropSheetDef propSheetDef = getPropSheetDef(event);
        if (propSheetDef == null) {
            log.warn("Property sheet definition of event " + event + " was not found");
            return result;
        }
        PropSheetLookup lookup = PropertyConfiguration.getInstance().getPropSheetLookup();
        if (lookup != null) {
            result.addAll(lookup.getPropSheetsForPropSheetDef(propSheetDef));
        }
        else {
            result.addAll(propSheetDef.getPropSheetList());
        }
        return result;
    }

    /**
     * A definition inherited from a template is overridden when a sheet definition between the
     * sheet's own definition and that template (the sheet's definition included) defines a
     * property of the same name itself.
     *
     * @param propName the property name
     * @param thisPSD  the sheet definition the change happened in
     * @param psPSD    the definition of the sheet about to be changed
     * @return true if the sheet must keep its value
     */
    protected boolean isPropDefOverridden(String propName, PropSheetDef thisPSD, PropSheetDef psPSD) {
        if (propName == null || thisPSD == null || psPSD == null || isSameDef(thisPSD, psPSD)) {
            return false;
        }
        Set<UUID> seen = new HashSet<UUID>();
        PropSheetDef current = psPSD;
        while (current != null && !isSameDef(current, thisPSD)) {
            if (current.getId() != null && !seen.add(current.getId())) {
                // template cycle: the change did not come from an ancestor
                return false;
            }
            if (current.getDirectPropDef(propName) != null) {
                return true;
            }
            current = current.getTemplate();
        }
        return false;
    }

    private static boolean isSameDef(PropSheetDef a, PropSheetDef b) {
        if (a == b) {
            return true;
        }
        return a.getId() != null && a.getId().equals(b.getId());
    }
}
