/*
 * Removes a deleted property definition's value from each affected property sheet. If the sheet
 * definition's template defines a property of the same name, that template definition's default is
 * then set in its place. As in the other listeners, updatePropSheets runs the loop as the system
 * user with commit-only flushing and restores both afterwards. Sheets for which
 * isPropDefOverridden reports an override are left untouched.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.FlushMode;
import org.hibernate.Session;

public class PropDefDeletedListener extends AbstractPropDefEventListener {
    private final TxManagerReference txman;

    public PropDefDeletedListener() {
        this(UDTxManagerReference.INSTANCE);
    }
    
    /**
     * Construction fails with NullPointerException when no transaction manager reference is given.
     */
    PropDefDeletedListener(TxManagerReference txman) {
        this.txman = txman;
        if (txman == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        List<String> result = new ArrayList<String>();
        result.add(PropDefDeletedEvent.class.getCanonicalName());
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void handleEvent(Event event) {
        PropDefDeletedEvent deletePropEvent = (PropDefDeletedEvent) event;
        updatePropSheets(deletePropEvent);
    }

    /**
     * The parameter is typed as AbstractPropDefEvent, so any event subclass can drive this loop,
     * not just a deletion.
     */
    private void updatePropSheets(AbstractPropDefEvent deletePropEvent) {
        Session sess = txman.getSession();
        FlushMode mode = sess.getHibernateFlushMode();
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // Commit-only flushing means the removals below are written when the transaction
            // commits, not before each query in the loop.
            sess.setHibernateFlushMode(FlushMode.COMMIT);
            
            Set<PropSheet> propSheets = getAffectedPropSheets(deletePropEvent);
            for (PropSheet propSheet : propSheets) {
                updatePropSheet(deletePropEvent, propSheet);
            }
        } finally {
            sess.setHibernateFlushMode(mode);
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * Package-private rather than private, so other code in this package can apply a single sheet
     * update directly.
     */
    void updatePropSheet(AbstractPropDefEvent deletePropEvent, PropSheet propSheet) {
        String propName = deletePropEvent.getPropDefName();
        String existingValue = propSheet.getPropValue(propName);
        PropSheetDef thisPSD = getPropSheetDef(deletePropEvent);
        PropSheetDef psPSD = propSheet.getPropSheetDef();
            
        // If this event's PropSheetDef is being utilized as an ancestor to
        // propSheet's PropSheetDef and the value is overridden, do nothing.
        if(isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }
        
        // A value object is removed only when a value string was found, so removePropValue is not
        // handed a missing value.
        if (existingValue != null) {
            propSheet.removePropValue(propSheet.getPropValueObject(propName));
        }
        // After removal, a same-named definition from the template is restored with its own
        // default, so the sheet falls back to the template's property.
        PropDef overriddenPropDef = getOverriddenPropDef(propName, thisPSD);
        if (overriddenPropDef != null) {
            propSheet.setPropValue(overriddenPropDef, overriddenPropDef.getDefaultValue());
        }
    }
    
    /**
     * Given a PropDef name and a PropSheetDef, determine if a PropDef exists under that
     * name in the PropSheetDef's template.
     * @return The PropDef overridden by propName, or null if there is none.
     */
    PropDef getOverriddenPropDef(String propName, PropSheetDef thisPsd) {
        // thisPsd must not be null. A sheet definition without a template yields null, and so does
        // a template with no definition under propName.
        PropSheetDef templatePsd = thisPsd.getTemplate();
        PropDef result = null;
        if (templatePsd != null) {
            PropDef pd = templatePsd.getPropDef(propName);
            if (pd != null) {
                result = pd;
            }
        }
        return result;
    }

}
