/*
 * A condition an event must meet for a listener to receive it.
 */
package com.torrotix.air.services.event.criteria;

import com.torrotix.air.services.event.Event;

@FunctionalInterface
public interface Criteria {

    boolean matches(Event event);
}
