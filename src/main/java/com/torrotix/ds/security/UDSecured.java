package com.torrotix.ds.security;

import com.torrotix.security.Action;
import com.torrotix.security.Secured;

import java.util.List;

/**
 * Extension of Secured with naming, action checks and assertions.
 */
public interface UDSecured extends Secured {

    String getName();

    String getResourceTypeId();

    List<Action> getUserActions();

    boolean hasRead();

    boolean hasAction(String actionName);

    boolean hasAction(Action action);

    /**
     * Check for Read access to this object
     * @throws SecurityException
     */
    void assertRead() throws SecurityException;

    /**
     * Check for a custom action on this object
     * @param actionName the name of the action
     * @throws SecurityException
     */
    void assertAction(String actionName) throws SecurityException;

    boolean assertFieldChange(Object currentObject, Object newObject, String actionName) throws SecurityException;

    String getPersistentIdentifierString();

}
