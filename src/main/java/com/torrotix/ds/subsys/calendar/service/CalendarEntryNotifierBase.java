/*
 * A task that fires one calendar entry or recurring entry when the notification service runs it
 * at the entry's scheduled time. It knows only the entry's id and which kind of entry the id
 * names; subclasses load the entry and do the firing.
 */
package com.torrotix.ds.subsys.calendar.service;

import java.util.Objects;
import java.util.UUID;

public abstract class CalendarEntryNotifierBase implements Runnable {

    /**
     * Which kind of calendar entry the id names.
     */
    public static enum NotifierType {
        ENTRY,
        RECURRING_ENTRY
    }

    private final UUID entryId;
    private final NotifierType type;

    protected CalendarEntryNotifierBase(UUID entryId, NotifierType type) {
        this.entryId = Objects.requireNonNull(entryId, "entryId");
        this.type = Objects.requireNonNull(type, "type");
    }

    public UUID getEntryId() {
        return entryId;
    }

    public NotifierType getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " " + entryId + "}";
    }
}
