/*
 * Fills in a newly created property definition's default value on every property sheet that the
 * base class reports as affected. handleEvent casts the event and passes it to updatePropSheets.
 * For the whole loop, updatePropSheets switches to the system user and to commit-only flushing,
 * then restores both in a finally block. Each sheet is skipped when isPropDefOverridden reports
 * the name as overridden. A sheet that already holds a non-empty value keeps it, and the value is
 * logged as an error.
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

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class PropDefCreatedListener extends AbstractPropDefEventListener {

    static final Logger log = Logger.getLogger(PropDefCreatedListener.class);
    private final TxManagerReference txman;

    public PropDefCreatedListener() {
        this(UDTxManagerReference.INSTANCE);
    }

    /**
     * Rejects a null reference with NullPointerException, so updatePropSheets can call
     * txman.getSession() without a check.
     */
    PropDefCreatedListener(TxManagerReference txman) {
        this.txman = txman;
        if (txman == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public void handleEvent(Event event) {
        PropDefCreatedEvent createdPropEvent = (PropDefCreatedEvent) event;
        updatePropSheets(createdPropEvent);
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        List<String> result = new ArrayList<String>();
        // Registers the listener under the canonical class name of PropDefCreatedEvent, which is
        // why the unchecked cast in handleEvent is expected to hold.
        result.add(PropDefCreatedEvent.class.getCanonicalName());
        return result.toArray(new String[result.size()]);
    }

    private void updatePropSheets(PropDefCreatedEvent createdPropEvent) {
        Session sess = txman.getSession();
        SecurityUser currentUser = UserLookup.getUser();
        // The caller's user and flush mode are captured before the try, so the finally block can
        // put both back even when a sheet update throws.
        FlushMode mode = sess.getHibernateFlushMode();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // With COMMIT, Hibernate flushes only when the transaction commits, not before each
            // query, so sheets changed earlier in the loop are not flushed by later lookups.
            sess.setHibernateFlushMode(FlushMode.COMMIT);
            Set<PropSheet> propSheets = getAffectedPropSheets(createdPropEvent);
            for (PropSheet propSheet : propSheets) {
                updatePropSheet(createdPropEvent, propSheet);
            }
        } finally {
            sess.setHibernateFlushMode(mode);
            UserLookup.setUser(currentUser);
        }
    }

    private void updatePropSheet(PropDefCreatedEvent createdPropEvent, PropSheet propSheet) {
        String propName = createdPropEvent.getPropDefName();
        PropSheetDef thisPSD = getPropSheetDef(createdPropEvent);
        PropSheetDef psPSD = propSheet.getPropSheetDef();
        // If this event's PropSheetDef is being utilized as an ancestor to
        // propSheet's PropSheetDef and the value is overridden, do nothing.
        if(isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }
        String existingValue = propSheet.getPropValue(propName);
        // Only a missing or empty value is replaced. For example, "" becomes the event's default,
        // while "abc" is left as is and logged.
        if (existingValue==null || existingValue.equals("")) {
            // The event's secure flag decides whether the default is stored through the secure
            // setter.
            if (createdPropEvent.isSecure()) {
                propSheet.setSecurePropValue(propName, createdPropEvent.getDefaultValue());
            }
            else {
                propSheet.setPropValue(propName, createdPropEvent.getDefaultValue());
            }
        }
        else {
            // Unexpected existing value: leave it in place and log it.
            log.error(String.format("Found an unexpected value '%s' when updating '%s' for PropDefCreatedEvent '%s'",
                    existingValue, propSheet.toString(), createdPropEvent.getProperties().toString()));
        }
    }

}
