/*
 * Fires a single calendar entry or recurring entry, identified by the id and NotifierType held in
 * the base class. run opens a transaction, acts as the system user, loads the entry through the
 * factory's locked lookup, fires it if due, and builds an Event from its JSON event data plus a
 * calEntryId. It commits, and only after the transaction has ended does it send the event through
 * the EventSender. Collaborators come from the nested Factory, which the protected constructor
 * lets callers replace. Every Throwable is caught and logged, so run never throws.
 */
package com.torrotix.ds.subsys.calendar.event;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotifierBase;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Deals with Calendar Entries that are supposed to be fired.
 *
 */

class EventSendingNotifier extends CalendarEntryNotifierBase {
    
    private static  Logger logger = Logger.getLogger(EventSendingNotifier.class);
    
    /**
     * Default sources for the four collaborators; passing another Factory to the protected
     * constructor swaps all of them.
     */
    static class Factory {
        CalendarFactory                         getCalendarFactory() { return FactoryLookup.getCalendarFactory(); }
        UserLookupWrapper                       getUserLookup() {return UserLookupWrapper.INSTANCE;}
        TxManagerReference                      getTxMan() {return UDTxManagerReference.INSTANCE;}
        EventSender                             getSender() {return DeployServerEventManager.getInstance();}
    }
    
    private final CalendarFactory calendarFactory;
    private final TxManagerReference txman;
    private final UserLookupWrapper userLookup;
    private final EventSender sender;

    EventSendingNotifier(UUID entryId, NotifierType type) {
        this(entryId, type, new Factory());
    }

    protected EventSendingNotifier(UUID entryId, NotifierType type, Factory fact) {
        super(entryId, type);
        // Each collaborator must be non-null, so a Factory returning null fails construction
        // rather than later inside run.
        this.calendarFactory = fact.getCalendarFactory();     Objects.requireNonNull(calendarFactory, "calendarFactory");
        this.txman = fact.getTxMan();                         Objects.requireNonNull(txman, "txman");
        this.userLookup = fact.getUserLookup();               Objects.requireNonNull(userLookup, "userLookup");
        this.sender = fact.getSender();                       Objects.requireNonNull(sender, "sender");
    }

    /**
     * Run
     */
    @Override
    public void run() {
        // Declared outside the transaction so the event can be sent only after the transaction has
        // ended.
        Event event = null;
        try {
            txman.forceBegin();
            try {
                // The system user is set for the work inside the transaction and cleared in the
                // finally below.
                userLookup.setUser(userLookup.getSystemUser());
                try {
                    if (this.getType().equals(NotifierType.ENTRY)) {
                        CalendarEntry entry = calendarFactory.getLockedEntryById(this.getEntryId());
                        logger.debug("Running notifier for " + entry);
                        // An entry already fired is skipped, so a repeated run for it sends no
                        // event.
                        if (!entry.isFired()) {
                            entry.fire();
                            logger.debug("Firing event for entry: " + entry);
                            logger.debug("Creating event using data of entry: " + entry);
                            JSONObject eventJson = new JSONObject(entry.getEventData());
                            eventJson.put("calEntryId", entry.getId());
                            event = new Event(eventJson);
                            // The event keeps the full JSON, but the stored data is rewritten
                            // without that key, parsed afresh so the event's object is not
                            // changed.
                            if(eventJson.has("UCD_EXTERNAL_SECRETS")) {
                                JSONObject toSave = new JSONObject(entry.getEventData());
                                toSave.remove("UCD_EXTERNAL_SECRETS");
                                entry.setEventData(toSave.toString());
                            }
                        } 
                        else {
                            logger.debug("Skipped event for entry already fired: " + entry);
                        }
                    } 
                    else if (this.getType().equals(NotifierType.RECURRING_ENTRY)) {
                        RecurringEntry entry = calendarFactory.getLockedRecurringEntryById(this.getEntryId());
                        logger.debug("Running notifier for recurring entry: " + entry);
                        long currentTime = System.currentTimeMillis();
                        // Fires if the scheduled time is less than 20,000 ms ahead. Example: at
                        // 12:00:00 a time of 12:00:15 fires, while 12:00:25 is skipped.
                        if (entry.getScheduledDate().getTime() < currentTime + (20L*1000L)) {
                            // fire advances the stored schedule by one step before the event data
                            // is read.
                            entry.fire();
                            JSONObject eventJson = new JSONObject(entry.getEventData());
                            eventJson.put("calEntryId", this.getEntryId().toString());
                            event = new Event(eventJson);
                        } 
                        else {
                            logger.debug("Skipped Recurring event for entry whose scheduled date is more than 20 secs in the future" + entry);
                        }
                    }
                }
                finally {
                    // Clears the user even when firing throws, before the commit.
                    userLookup.setUser(null);
                }
                // Commit is reached only when no exception occurred, so a failure leaves the
                // changes uncommitted and no event is built for sending.
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
            if(event != null) {
                // Sending happens outside the transaction, so a commit failure means no event goes
                // out.
                sender.sendEvent(event);
            }
        }
        catch (Throwable e) {
            // Any failure, including one from sendEvent, is only logged.
            logger.error(e.getMessage(), e);
        }
    }
}
