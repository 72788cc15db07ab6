/*
 * Carries a changed default value of a property definition over to the affected property sheets. A
 * sheet is only touched while it still holds the old default or no value at all, so values users
 * have set survive. As in the other listeners, the loop runs as the system user with commit-only
 * flushing, and both are restored in finally. When the definition is required and the new default
 * is empty, the sheet's stored value is removed instead of being set to an empty string.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class PropDefDefaultValueListener extends AbstractPropDefEventListener {
    private final TxManagerReference txman;
    
    public PropDefDefaultValueListener() {
        this(UDTxManagerReference.INSTANCE);
    }
    
    /**
     * A null reference throws NullPointerException here, so a listener without a transaction
     * manager is never constructed.
     */
    PropDefDefaultValueListener(TxManagerReference txman) {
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
        // The event type is matched by canonical class name, and handleEvent casts to that class
        // on the same assumption.
        result.add(PropDefDefaultValueEvent.class.getCanonicalName());
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void handleEvent(Event event) {
        PropDefDefaultValueEvent defaultValueEvent = (PropDefDefaultValueEvent) event;
        updatePropSheets(defaultValueEvent);
    }
    
    private void updatePropSheets(PropDefDefaultValueEvent defaultValueEvent) {
        Session sess = txman.getSession();
        // The flush mode and the user are saved before the try so the finally block can restore
        // them whatever updatePropSheet does.
        FlushMode mode = sess.getHibernateFlushMode();
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // Commit-only flushing keeps Hibernate from flushing modified sheets before each query
            // while the loop is still running.
            sess.setHibernateFlushMode(FlushMode.COMMIT);
            Set<PropSheet> propSheets = getAffectedPropSheets(defaultValueEvent);
            for (PropSheet propSheet : propSheets) {
                updatePropSheet(defaultValueEvent, propSheet);
            }
        } finally {
            sess.setHibernateFlushMode(mode);
            UserLookup.setUser(currentUser);
        }
    }
    
    private void updatePropSheet(PropDefDefaultValueEvent defaultValueEvent, PropSheet propSheet) {
        String propName = defaultValueEvent.getPropDefName();
        String oldValue = defaultValueEvent.getOldValue();
        String newValue = defaultValueEvent.getNewValue();
        boolean secure = defaultValueEvent.isSecure();
        boolean required = defaultValueEvent.isRequired();
        PropSheetDef thisPSD = getPropSheetDef(defaultValueEvent);
        PropSheetDef psPSD = propSheet.getPropSheetDef();
        
        // If this event's PropSheetDef is being utilized as an ancestor to
        // propSheet's PropSheetDef and the value is overridden, do nothing.
        if(isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }
        
        String existingValue = propSheet.getPropValue(propName);
        // Example with old default "a" and new default "b": a sheet holding "a" or nothing gets
        // "b", and a sheet holding "x" is left unchanged without any log entry.
        if (existingValue == null || defValuesMatch(existingValue, oldValue)) {
            // A required definition with a new empty default removes the stored value rather than
            // storing an empty one.
            if (required && StringUtils.isEmpty(newValue)) {
                PropValue propValue = propSheet.getPropValueObject(propName);
                // The value object can be absent, for instance when existingValue was null, so
                // removal is only attempted when there is something to remove.
                if (propValue != null) {
                    propSheet.removePropValue(propValue);
                }
            }
            else {
                // Secure definitions go through setSecurePropValue, and all others through
                // setPropValue.
                if (secure) {
                    propSheet.setSecurePropValue(propName, newValue);
                }
                else {
                    propSheet.setPropValue(propName, newValue);
                }
            }
            
        }
    }
    
    /**
     * Does a null-safe comparison of two values to see if they are equal,
     * treating null and empty values as equal.
     */
    private boolean defValuesMatch(String existingValue, String oldValue) {
        // Examples: existing "" and old null match, existing "a" and old "a" match, and existing
        // "a" and old "" do not. existingValue is never null here, because the caller checks null
        // first.
        return (existingValue != null && existingValue.equals(oldValue))
                || (StringUtils.isEmpty(existingValue) && StringUtils.isEmpty(oldValue));
    }

}
