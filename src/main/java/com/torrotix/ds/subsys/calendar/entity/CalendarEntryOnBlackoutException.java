/*
 * Carries the regular and maintenance blackouts that a calendar entry collided with, together with
 * the message, so a caller can report which windows blocked it.
 */
package com.torrotix.ds.subsys.calendar.entity;

import java.util.Collections;
import java.util.List;

/**
 * Exception to signal a calendar entry falls within a defined blackout.
 *
 */
public class CalendarEntryOnBlackoutException extends Exception {
    
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 2452063806469272770L;
    
    private final List<Blackout> boList;
    private final List<MaintenanceBlackout> mbList;

    /**
     * Constructor
     * @param message message for exception
     */
    public CalendarEntryOnBlackoutException(String message, List<Blackout> boList,
            List<MaintenanceBlackout> mbList) {
        super(message);
        this.boList = boList;
        this.mbList = mbList;
    }

    /**
     * Returns a read-only view of the list passed in, not a copy, so later changes to that list
     * show through; a null list fails here with NullPointerException.
     */
    public List<Blackout> getBlackoutList() {
        return Collections.unmodifiableList(boList);
    }

    public List<MaintenanceBlackout> getMaintenanceBlackoutList() {
        return Collections.unmodifiableList(mbList);
    }
}
